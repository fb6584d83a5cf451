/*
 * Lets the user replace or remove the employee's profile photo: take one in CameraActivity, pick
 * one from the gallery, or delete the current one on the server. A result from either source is
 * passed as a URI to photoConfirmationFragment. The photo views are redrawn from UserSession's
 * bitmap after the view is created, on resume, when LocationViewModel's photo changes, and on a
 * ProfileImageUpdatedEvent from the EventBus. The EventBus subscription is opened in onCreateView
 * and disposed in onDestroyView, so these two steps must stay paired.
 */
package com.norvinia.time_and_attendance.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.activity.CameraActivity
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.ProfileImageUpdatedEvent
import com.norvinia.time_and_attendance.network.ServerApi
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_attendance.util.setOnSafeClickListener
import com.norvinia.time_attendance.viewmodels.LocationViewModel
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.disposables.Disposable

class ProfilePhotoFragment : BaseDialogFragment()
{
	/**
	 * Set in onCreateView and disposed in onDestroyView; it is null until the first view is
	 * created.
	 */
	private var eventDisposable: Disposable? = null
	
	companion object
	{
		// Marks a gallery pick in onActivityResult, and cameraRequestCode marks a CameraActivity
		// result.
		private const val requestCode = 100
		private const val cameraRequestCode = 101
		
		private fun onImageChanged(fragment: ProfilePhotoFragment)
		{
			fragment.updatePhotoViews()
		}
		
		private fun deleteProfileImage(fragment: ProfilePhotoFragment)
		{
			// With no authorization the method returns at once, and no request is sent.
			if (UserSession.ghAuthorization == null)
			{
				return
			}
			
			// No observeOn is applied, so both callbacks run on an io thread. That is why every
			// view step below is moved to the main thread first.
			ServerApi.deleteProfileImage()
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.subscribe({ response ->
					if (response.isSuccess)
					{
						// These steps touch views, so they are posted to the UI thread rather than
						// run on the callback's thread. The main looper is used because the user may
						// have left the screen, and the cached image is cleared even then.
						Handler(Looper.getMainLooper()).post {
							GhModelEmployee.setProfileImage(null)
							EventBus.post(ProfileImageUpdatedEvent())
							fragment.view?.findViewById<LinearLayout>(R.id.delete_photo_layout)?.visibility = View.GONE
							fragment.hideSpinner()
						}
					} else
					{
						// A failed response only hides the spinner, and the cached image and
						// delete option stay as they are. If the fragment has no activity, nothing
						// runs.
						fragment.activity?.runOnUiThread {
							fragment.hideSpinner()
						}
					}
				}, {
					// A network or stream error is logged with value 0 before the spinner is
					// hidden.
					AppUtils.logEvent(MyApplication.instance.getString(R.string.category_ui),
						MyApplication.instance.getString(R.string.deleteprofileimageerror),
						MyApplication.instance.getString(R.string.profilephotofragment), 0)
					fragment.activity?.runOnUiThread {
						fragment.hideSpinner()
					}
				})
		}
		
	}
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
							  savedInstanceState: Bundle?): View
	{
		val locationViewModel: LocationViewModel = ViewModelProviders.of(activity!!).get(LocationViewModel::class.java)
		// The photo value itself is not read. Any change triggers a full redraw from UserSession.
		locationViewModel?.photo?.observe(this, Observer {                onImageChanged(this) })
		// Disposed in onDestroyView, so a left screen stops refreshing and is not kept alive.
		eventDisposable = EventBus.asObservable().subscribe({
			// Each event on the bus schedules a check 500 ms later on the main thread. Only a
			// ProfileImageUpdatedEvent leads to a redraw, and other events are dropped at that
			// point.
			Handler(Looper.getMainLooper()).postDelayed({
				if (it is ProfileImageUpdatedEvent)
				{
					onImageChanged(this)
				}
			}, 500)
			
		}, {
			AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.setupprofileimageerror),
				getString(R.string.profilephotofragment), 0)
		})
		
		return inflater.inflate(R.layout.fragment_profile_photo, container, false);
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?)
	{
		super.onViewCreated(view, savedInstanceState)
		(activity as AppCompatActivity).supportActionBar?.hide()
		activity?.findViewById<Toolbar>(R.id.toolbar)?.findViewById<TextView>(R.id.toolbar_title)?.text = getString(
			R.string.profile_photo)
		
		requireView().findViewById<LinearLayout>(R.id.take_photo_layout)
			.setOnSafeClickListener {
				val intent: Intent = Intent(requireContext(), CameraActivity::class.java)
				// Started for a result, so the photo taken comes back to onActivityResult under
				// "photo_uri".
				intent.putExtra("punchTag", false)
				startActivityForResult(intent, cameraRequestCode)
			}
		
		requireView().findViewById<LinearLayout>(R.id.choose_photo_layout)
			.setOnSafeClickListener {
				val intent: Intent = Intent(Intent.ACTION_PICK)
				intent.type = "image/*"
				startActivityForResult(intent, requestCode)
			}
		
		requireView().findViewById<LinearLayout>(R.id.delete_photo_layout)
			.setOnSafeClickListener {
				showConfirm(getString(R.string.app_name),
					getString(
						R.string.delete_profile_image),
					getString(R.string.yes),
					getString(
						R.string.no),
					{
						// Progress message shown during the delete; deleteProfileImage hides it on
						// success or failure.
						showSpinner("", false)
						deleteProfileImage(this)
					},
					{})
			}
		updatePhotoViews()
		AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.oncreateview),
			getString(R.string.profilephotofragment), 0)
	}
	
	/**
	 * The requestCode parameter has the same name as the companion constant, so the constant is
	 * reached through the class name.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?)
	{
		// A cancelled pick is ignored. If the result has no data, a null URI is passed on.
		// A photo taken in CameraActivity goes the same way as a picked one, from its "photo_uri".
		if (resultCode == Activity.RESULT_OK && (requestCode == ProfilePhotoFragment.requestCode || requestCode == cameraRequestCode))
		{
			val bundle = Bundle()
			// The pick's data URI is used first, and "photo_uri" is read only when that is null.
			// For example, a gallery result with data never reads the extra.
			bundle.putParcelable("profileImageURI", intent?.data ?: intent?.getParcelableExtra<android.net.Uri>("photo_uri"))
			findNavController().navigate(R.id.photoConfirmationFragment, bundle)
		}
	}
	
	override fun onResume()
	{
		super.onResume()
		// Redraws on return, for example after photoConfirmationFragment or after a delete that
		// finished while the screen was hidden.
		updatePhotoViews()
	}
	
	private fun updatePhotoViews()
	{
		// If there is no view or no delete_photo_layout, nothing is updated, including the image
		// and initials.
		view?.findViewById<LinearLayout>(R.id.delete_photo_layout)?.run {
			this.visibility = if (UserSession.getProfileBitmap() != null)
			{
				View.VISIBLE
			} else
			{
				View.GONE
			}
			
			// update profile_view image if profileBitmap is not null
			if (UserSession.getProfileBitmap() != null)
			{
				view?.findViewById<CircleImageView>(R.id.profile_view)?.run {
					this.setImageBitmap(UserSession.getProfileBitmap())
				}
				view?.findViewById<TextView>(R.id.profile_text)?.run {
					this.text = ""
				}
			} else
			{
				// With no bitmap, the image is cleared and then filled with the profile_image
				// colour. The initials are drawn over it in upper case.
				view?.findViewById<CircleImageView>(R.id.profile_view)?.run {
					this.setImageBitmap(null)
				}
				view?.findViewById<CircleImageView>(R.id.profile_view)?.run {
					this.setImageResource(R.color.profile_image)
				}
				view?.findViewById<TextView>(R.id.profile_text)?.run {
					var name: String = GhModelEmployee.getInitials()
					this.text = name.uppercase()
				}
			}
		}
	}
	
	override fun onDestroyView()
	{
		super.onDestroyView()
		// Stops new events from being scheduled. A redraw that was already posted can still run,
		// but it finds no view and does nothing.
		eventDisposable?.dispose()
	}
}
