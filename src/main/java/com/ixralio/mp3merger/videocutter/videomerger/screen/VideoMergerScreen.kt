/*
 * Hosts a two-page flow for merging videos: page 0 is the selection list and page 1 the
 * confirmation screen, held in a pager that can't be swiped, so the toolbar buttons are the only
 * way to move between pages. The back button steps from page 1 to page 0 or leaves the screen. The
 * other toolbar button either toggles a search field that filters the selection list or, on page
 * 1, opens the save dialog after an interstitial ad. Both page fragments are created in initData
 * only once storage permissions allow it, and until then the page fields stay null. String events
 * arriving on the EventBus trigger a back press or a reload of the list.
 */
package com.ixralio.mp3merger.videocutter.videomerger.screen

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.ixralio.mp3merger.videocutter.videomerger.R
import com.ixralio.mp3merger.videocutter.videomerger.ad.InterstitialUtils
import com.ixralio.mp3merger.videocutter.videomerger.adapter.CustomFragmentPagerAdapter
import com.ixralio.mp3merger.videocutter.videomerger.component.activity.MainActivity
import com.ixralio.mp3merger.videocutter.videomerger.screen.mergerVideo.VideoConfirmScreen
import com.ixralio.mp3merger.videocutter.videomerger.screen.mergerVideo.VideoSelectScreen
import com.ixralio.mp3merger.videocutter.videomerger.untils.Toolbox
import com.ixralio.mp3merger.videocutter.videomerger.widget.NonSwipeableViewPager

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class VideoMergerScreen : Fragment(), View.OnClickListener {

    /**
     * Set in onViewCreated by casting the host activity, so this screen throws ClassCastException
     * when hosted by any other activity.
     */
    private var mainActivity: MainActivity? = null
    private var customFragmentPagerAdapter: CustomFragmentPagerAdapter? = null
    /**
     * Null until initData runs, which may never happen if permission is refused; the search
     * watcher uses safe calls for this reason.
     */
    internal var videoSelectScreen: VideoSelectScreen? = null
    internal var videoConfirmScreen: VideoConfirmScreen? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_video_merger, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity = activity as MainActivity?
        MainActivity.FRM_VIDEO_MER_SHOW = true
        // Paired with the unregister in onDestroyView; EventBus rejects a second registration of
        // the same subscriber, so the two calls must stay balanced.
        EventBus.getDefault().register(this)
        val title: TextView = requireView().findViewById(R.id.tvTitleToolbar1)
        title.text = getString(R.string.video_merger)

        // On M and newer, askForPermission decides whether initData runs now or after the
        // permission dialog; initControl below runs either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            askForPermission()
        } else {
            initData()
        }
        initControl()

    }

    /**
     * Receives every String posted on the default bus and acts only on the two exact texts below;
     * any other string is ignored.
     */
    @Subscribe
    fun clickBack(clickBack: String) {
        when (clickBack) {
            "click back video merger" -> {
                // Goes through onClick with the real back button, so a back event gets the same
                // page-aware handling as a tap.
                val imClose: ImageView = requireView().findViewById(R.id.imBackToolbar1)
                onClick(imClose)
            }
            "update audio merger" -> {
                // Reloads the selection list; does nothing if the pages were never built.
                videoSelectScreen?.initData()
            }
        }
    }

    override fun onDestroyView() {
        MainActivity.FRM_VIDEO_MER_SHOW = false
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    private fun initControl() {
        val edtSearch: EditText = requireView().findViewById(R.id.edtSearchToolbar1)
        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Each keystroke filters the selection page; clearing the field elsewhere with
                // setText("") also lands here and resets the filter.
                videoSelectScreen?.searchItem(s.toString())
            }

            override fun beforeTextChanged(
                s: CharSequence, start: Int, count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {}
        })

        val imClose: ImageView = requireView().findViewById(R.id.imBackToolbar1)
        imClose.setOnClickListener(this)

        val imSearch: ImageView = requireView().findViewById(R.id.imSearchToolbar1)
        imSearch.setOnClickListener(this)
    }

    private fun initData() {
        mainActivity!!.creatFolderParent()
        // Order of addFragment matters: index 0 is the selection page and index 1 the confirm
        // page, which scollPager and onClick test by currentItem.
        videoSelectScreen =  VideoSelectScreen.getInstance(this)
        videoConfirmScreen =  VideoConfirmScreen.getInstance(this)

        customFragmentPagerAdapter = CustomFragmentPagerAdapter(childFragmentManager)
        customFragmentPagerAdapter!!.addFragment(videoSelectScreen!!, "")
        customFragmentPagerAdapter!!.addFragment(videoConfirmScreen!!, "")

        requireView().findViewById<NonSwipeableViewPager>(R.id.viewpagerVideoMerger).adapter =
            customFragmentPagerAdapter
        // Limit equals the page count (2), so both pages stay alive and the confirm page keeps its
        // state while the user is on page 0.
        requireView().findViewById<NonSwipeableViewPager>(R.id.viewpagerVideoMerger).offscreenPageLimit =
            customFragmentPagerAdapter!!.count
    }

    /**
     * Toggles between the two pages and swaps the toolbar icon to match: save on page 1, search on
     * page 0.
     */
    fun scollPager() {
        if (requireView().findViewById<NonSwipeableViewPager>(R.id.viewpagerVideoMerger).currentItem == 0) {
            requireView().findViewById<NonSwipeableViewPager>(R.id.viewpagerVideoMerger).currentItem = 1
            requireView().findViewById<ImageView>(R.id.imSearchToolbar1).setImageResource(R.drawable.ic_save)
            // Clearing before hiding resets the list filter through the text watcher, so the list
            // is unfiltered on return.
            requireView().findViewById<EditText>(R.id.edtSearchToolbar1).setText("")
            requireView().findViewById<EditText>(R.id.edtSearchToolbar1).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvTitleToolbar1).visibility = View.VISIBLE
            Toolbox.hideSoftKeyboard(activity!!, requireView().findViewById<EditText>(R.id.edtSearchToolbar1))
            // Hands the current selection to the confirm page each time page 1 is opened, so it
            // always reflects the latest choices.
            videoConfirmScreen!!.initData(videoSelectScreen!!.getArrSelect())
        } else {
            requireView().findViewById<NonSwipeableViewPager>(R.id.viewpagerVideoMerger).currentItem =
                0
            requireView().findViewById<ImageView>(R.id.imSearchToolbar1).setImageResource(R.drawable.ic_search)
            // The selection list is reloaded only when the confirm page set isUpdate, and the flag
            // is cleared so the reload happens once per change.
            if (videoConfirmScreen!!.isUpdate) {
                videoSelectScreen!!.initData()
                videoConfirmScreen!!.isUpdate = false
            }
        }
    }

    /**
     * Both toolbar buttons branch on the current page; page 0 is the selection list, page 1 the
     * confirm screen.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.imBackToolbar1 -> {
                // On the confirm page, back returns to the list instead of leaving the screen.
                if (requireView().findViewById<NonSwipeableViewPager>(R.id.viewpagerVideoMerger).currentItem == 1) {
                    scollPager()
                } else {
                    mainActivity!!.popbackStack()
                    Toolbox.hideSoftKeyboard(activity!!, requireView().findViewById<EditText>(R.id.edtSearchToolbar1))
                }
            }
            R.id.imSearchToolbar1 -> {
                if (requireView().findViewById<NonSwipeableViewPager>(R.id.viewpagerVideoMerger).currentItem == 0) {
                    // isShown is false when the field or any ancestor is hidden, so a visible
                    // field means search is open and this tap closes it.
                    if (requireView().findViewById<EditText>(R.id.edtSearchToolbar1).isShown) {
                        requireView().findViewById<EditText>(R.id.edtSearchToolbar1).setText("")
                        requireView().findViewById<EditText>(R.id.edtSearchToolbar1).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.tvTitleToolbar1).visibility = View.VISIBLE
                        requireView().findViewById<ImageView>(R.id.imSearchToolbar1)
                            .setImageDrawable(resources.getDrawable(R.drawable.ic_search))
                        Toolbox.hideSoftKeyboard(activity!!, requireView().findViewById<EditText>(R.id.edtSearchToolbar1))
                    } else {
                        requireView().findViewById<EditText>(R.id.edtSearchToolbar1).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tvTitleToolbar1).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imSearchToolbar1)
                            .setImageDrawable(resources.getDrawable(R.drawable.ic_close))
                        requireView().findViewById<EditText>(R.id.edtSearchToolbar1).requestFocus()
                        Toolbox.showSoftKeybroad(activity!!)
                    }
                } else if (requireView().findViewById<NonSwipeableViewPager>(R.id.viewpagerVideoMerger).currentItem == 1) {
                    // The save dialog is opened from the closeAd callback, so it appears only once
                    // InterstitialUtils invokes that callback.
                    InterstitialUtils.getInstance().showAds(object : InterstitialUtils.AdListener {
                        override fun closeAd() {
                            videoConfirmScreen!!.showDialogSave()
                        }
                    })
                }
            }
        }
    }


    /**
     * initData runs at once only if all three permissions are already granted; otherwise all three
     * are requested together and the answer arrives in onRequestPermissionsResult.
     */
    fun askForPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    activity!!,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
                    activity!!,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
                    activity!!,
                    Manifest.permission.WRITE_SETTINGS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                initData()
            } else {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_SETTINGS
                    ),
                    MainActivity.MY_PERMISSIONS_REQUEST_STORAGE
                )
            }
        } else {
            initData()
        }
    }

    /**
     * Results for other request codes are ignored. Denial leaves the pages unbuilt and the screen
     * empty.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == MainActivity.MY_PERMISSIONS_REQUEST_STORAGE) {
            // Only the first result decides; grantResults follows the requested order, so this is
            // READ_EXTERNAL_STORAGE, and the other two results are not checked.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initData()
            }
        }
    }
}
