/*
 * Writes punches, employees and user session snapshots through Room DAOs from the app-wide
 * database, running each write on an AsyncTask so the caller returns at once. The DAOs are fetched
 * once in init, and each save method hands one object to a new insert task. EmployeeLoadTask looks
 * up an employee by id in the background, passes a found record to GhModelEmployee, and then
 * reports the result to a StatusCallback on the main thread.
 */
package com.norvinia.time_and_attendance.data.database

import android.os.AsyncTask
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.employee.Employee
import com.norvinia.time_and_attendance.data.employee.EmployeeDao
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.location.LocationDao
import com.norvinia.time_and_attendance.data.punch.Punch
import com.norvinia.time_and_attendance.data.punch.PunchDao
import com.norvinia.time_and_attendance.data.session.UserSessionSnapshot
import com.norvinia.time_and_attendance.data.session.UserSessionDao
import com.norvinia.time_attendance.listeners.StatusCallback

class AppDataRepository {

    val employeeDao: EmployeeDao
    private val punchDao: PunchDao
    private val locationDao: LocationDao
    private val userSessionDao: UserSessionDao


    init {
        val instance = MyApplication.instance
        // The database must be obtainable from the application context when the repository is
        // built; a null result throws here and no DAO gets assigned.
        val db = AppDataBase.getDatabase(instance.applicationContext)!!

        punchDao = db.punchDao()
        employeeDao = db.employeeDao()
        userSessionDao = db.userSessionDao()
        locationDao = db.locationDao()

    }

    /**
     * Returns before the row is written and gives no completion signal, so a read issued right
     * after this call may not see the punch yet.
     */
    fun savePunch(punch: Punch) {
        PunchInsertTask(punchDao).execute(punch)
    }

    fun saveEmployee(employee: Employee) {
        EmployeeInsertTask(employeeDao).execute(employee)
    }

    fun saveUserSession(userSession: UserSessionSnapshot) {
        UserSessionInsertTask(userSessionDao).execute(userSession)
    }

    companion object DatabaseTasks {
        /**
         * Each insert task writes only the first argument passed to execute and throws if it is
         * null; any further arguments are ignored.
         */
        class PunchInsertTask(private val punchDao: PunchDao) : AsyncTask<Punch, Unit, Unit>() {
            override fun doInBackground(vararg punches: Punch?) {
                val punch = punches[0]
                punchDao.insertPunch(punch!!)
            }
        }

        class EmployeeInsertTask(private val employeeDao: EmployeeDao) : AsyncTask<Employee, Unit, Unit>() {
            override fun doInBackground(vararg employees: Employee?) {
                val firstEmployee = employees[0]
                employeeDao.persistEmployee(firstEmployee!!)
            }
        }

        class UserSessionInsertTask(private var userSessionDao: UserSessionDao) :
            AsyncTask<UserSessionSnapshot, Unit, Unit>() {
            override fun doInBackground(vararg userSessions: UserSessionSnapshot?) {
                val session = userSessions[0]
                userSessionDao.insert(session!!)
            }
        }

        class EmployeeLoadTask(
            private val employeeDao: EmployeeDao,
            private val listener: StatusCallback
        ) : AsyncTask<String, Unit, Unit>() {
            private var employee: Employee? = null
            private var requestedId = ""
            /**
             * Runs on the main thread after doInBackground. The first argument is true when no
             * employee was found, and the id is then the one looked for.
             */
            override fun onPostExecute(result: Unit?) {
                super.onPostExecute(result)
                listener.onResult(employee == null, employee?.company_employee_id ?: requestedId)
            }

            /**
             * Example: execute("E7") with no stored match leaves employee null, so onPostExecute
             * calls onResult(true, "E7"); a match instead yields onResult(false, that employee's
             * company_employee_id).
             */
            override fun doInBackground(vararg params: String?) {
                val employeeId = params[0]
                // Saved before the lookup so that onPostExecute can still report the id when
                // nothing is found.
                requestedId = employeeId ?: ""
                val tempEmployee = employeeDao.fetchEmployeeById(employeeId!!)
                if (tempEmployee == null) {
                    return
                }
                employee = tempEmployee
                GhModelEmployee.restoreEmployeeFrom(tempEmployee)
                GhModelEmployee.checkLastPunch(tempEmployee)
            }
        }

    }
}
