/*
 * Writes a UserSessionSnapshot into the UserSession table. The constructor builds one insertion
 * adapter over the given database, and insert runs that adapter once inside a transaction. bind
 * reads the snapshot's getters in the same order as the column list in createQuery, so each value
 * lands in the column at the same position. Adding, removing or moving a column means changing
 * three things together: the column list, the placeholder count and the bind index of every column
 * after it.
 */
package com.norvinia.time_and_attendance.data.session;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Room DAO for the single UserSession row. A session is written whole; a row with the same
 * entity_id is replaced, so saving the session again overwrites it.
 */
public final class UserSessionDaoImpl implements UserSessionDao {
  /**
   * Also passed to the adapter; insert opens and ends its transaction on this same database.
   */
  private final RoomDatabase __db;

  /**
   * Holds the compiled INSERT OR REPLACE statement and the binder that maps the 31 UserSessionSnapshot
   * values onto it.
   */
  private final EntityInsertionAdapter<UserSessionSnapshot> __insertionAdapterOfUserSession;

  /**
   * The adapter is created once per DAO; Room compiles its INSERT statement on first use and
   * reuses it for later inserts.
   */
  public UserSessionDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserSession = new EntityInsertionAdapter<UserSessionSnapshot>(__db) {
      @Override
      public String createQuery() {
        // The 31 placeholders match the 31 columns of the UserSession CREATE statement in
        // AppDataBase_Impl and the bind indices 1 to 31 below.
        return "INSERT OR REPLACE INTO `UserSession`(`entity_id`,`entity_type`,`fname`,`lname`,`gh_access_token`,`gh_authorization`,`gh_signature`,`company_employee_id`,`deviceBearerToken`,`gh_employer_id`,`company_name`,`user_access`,`able_to_view_dashboard`,`able_to_do_punch`,`able_to_view_schedule`,`able_to_view_sheet`,`able_to_view_timeoff`,`able_to_view_benefit`,`able_to_manage_schedule`,`able_to_manage_timesheet`,`able_to_manage_timeoff`,`able_to_view_chat`,`unread_message_count`,`uuid`,`mask_phone`,`able_to_manage_crisis`,`able_to_debug`,`session_debug_data`,`faceid_image`,`profile_image`,`help_center_link`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Values are bound by 1-based position only. An index out of step with createQuery puts a
      // value into the wrong column, and SQLite's loose column typing will usually accept it
      // without error.
      @Override
      public void bind(SupportSQLiteStatement stmt, UserSessionSnapshot value) {
        // Null is bound explicitly; nullable Booleans are stored as NULL, 1 or 0.
        if (value.getEntity_id() == null) {
          // bindString does not take null, which is why every string column is checked first and
          // routed to bindNull.
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getEntity_id());
        }
        if (value.getEntity_type() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getEntity_type());
        }
        if (value.getFname() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFname());
        }
        if (value.getLname() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLname());
        }
        if (value.getGh_access_token() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getGh_access_token());
        }
        if (value.getGh_authorization() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getGh_authorization());
        }
        if (value.getGh_signature() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getGh_signature());
        }
        if (value.getCompany_employee_id() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getCompany_employee_id());
        }
        if (value.getDeviceBearerToken() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getDeviceBearerToken());
        }
        // gh_employer_id is a boxed number that bindLong unboxes, so this check also keeps a null
        // id from throwing NullPointerException on unboxing.
        if (value.getGh_employer_id() == null) {
          stmt.bindNull(10);
        } else {
          // A value such as 42 is stored as the SQLite integer 42.
          stmt.bindLong(10, value.getGh_employer_id());
        }
        if (value.getCompany_name() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getCompany_name());
        }
        if (value.getUser_access() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getUser_access());
        }
        // The flag is first turned into a boxed Integer so the null case can share the same bind
        // check as the other columns. The same two steps repeat for each able_to_ flag below.
        final Integer _tmp;
        if (value.getAble_to_view_dashboard() == null) {
          _tmp = null;
        } else {
          // The getter is called a second time here, and the ternary unboxes it; that is only safe
          // because the null branch above has already been ruled out.
          _tmp = value.getAble_to_view_dashboard() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _tmp);
        }
        final Integer _tmp_1;
        if (value.getAble_to_do_punch() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.getAble_to_do_punch() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, _tmp_1);
        }
        final Integer _tmp_2;
        if (value.getAble_to_view_schedule() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.getAble_to_view_schedule() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, _tmp_2);
        }
        final Integer _tmp_3;
        if (value.getAble_to_view_sheet() == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = value.getAble_to_view_sheet() ? 1 : 0;
        }
        if (_tmp_3 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, _tmp_3);
        }
        final Integer _tmp_4;
        if (value.getAble_to_view_timeoff() == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = value.getAble_to_view_timeoff() ? 1 : 0;
        }
        if (_tmp_4 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, _tmp_4);
        }
        final Integer _tmp_5;
        if (value.getAble_to_view_benefit() == null) {
          _tmp_5 = null;
        } else {
          _tmp_5 = value.getAble_to_view_benefit() ? 1 : 0;
        }
        if (_tmp_5 == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindLong(18, _tmp_5);
        }
        final Integer _tmp_6;
        if (value.getAble_to_manage_schedule() == null) {
          _tmp_6 = null;
        } else {
          _tmp_6 = value.getAble_to_manage_schedule() ? 1 : 0;
        }
        if (_tmp_6 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, _tmp_6);
        }
        final Integer _tmp_7;
        if (value.getAble_to_manage_timesheet() == null) {
          _tmp_7 = null;
        } else {
          _tmp_7 = value.getAble_to_manage_timesheet() ? 1 : 0;
        }
        if (_tmp_7 == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindLong(20, _tmp_7);
        }
        final Integer _tmp_8;
        if (value.getAble_to_manage_timeoff() == null) {
          _tmp_8 = null;
        } else {
          _tmp_8 = value.getAble_to_manage_timeoff() ? 1 : 0;
        }
        if (_tmp_8 == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindLong(21, _tmp_8);
        }
        final Integer _tmp_9;
        if (value.getAble_to_view_chat() == null) {
          _tmp_9 = null;
        } else {
          _tmp_9 = value.getAble_to_view_chat() ? 1 : 0;
        }
        if (_tmp_9 == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindLong(22, _tmp_9);
        }
        // A count such as 3 is stored as integer 3, while a null count stays NULL rather than
        // becoming 0.
        if (value.getUnread_message_count() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindLong(23, value.getUnread_message_count());
        }
        if (value.getUuid() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getUuid());
        }
        if (value.getMask_phone() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getMask_phone());
        }
        // The crisis and debug flags come after uuid and mask_phone, so their indexes 26 and 27 do
        // not follow on from the other flags at 13 to 22.
        final Integer _tmp_10;
        if (value.getAble_to_manage_crisis() == null) {
          _tmp_10 = null;
        } else {
          _tmp_10 = value.getAble_to_manage_crisis() ? 1 : 0;
        }
        if (_tmp_10 == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindLong(26, _tmp_10);
        }
        final Integer _tmp_11;
        if (value.getAble_to_debug() == null) {
          _tmp_11 = null;
        } else {
          _tmp_11 = value.getAble_to_debug() ? 1 : 0;
        }
        if (_tmp_11 == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindLong(27, _tmp_11);
        }
        if (value.getSession_debug_data() == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, value.getSession_debug_data());
        }
        if (value.getFaceid_image() == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindString(29, value.getFaceid_image());
        }
        if (value.getProfile_image() == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindString(30, value.getProfile_image());
        }
        // help_center_link is the last column; its index, 31, must equal the number of
        // placeholders in createQuery.
        if (value.getHelp_center_link() == null) {
          stmt.bindNull(31);
        } else {
          stmt.bindString(31, value.getHelp_center_link());
        }
      }
    };
  }

  /**
   * Writes the session in its own transaction and returns the SQLite rowid of the row.
   */
  @Override
  public long insert(final UserSessionSnapshot session) {
    // The transaction is opened before the insert, so setTransactionSuccessful and endTransaction
    // bracket exactly this one statement.
    __db.beginTransaction();
    try {
      // When REPLACE removes a conflicting row, the id returned is the rowid of the newly inserted
      // row.
      long _result = __insertionAdapterOfUserSession.insertAndReturnId(session);
      // This is only reached if the insert did not throw. An exception skips it, and
      // endTransaction then rolls the write back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs on every path, including after an exception, so the database never stays inside an
      // open transaction.
      __db.endTransaction();
    }
  }
}
