/*
 * Hosts a two-page, non-swipeable pager for merging audio: page 0 is a selection list with toolbar
 * search, and page 1 is a confirm page with a save action. On view creation it registers on the
 * default EventBus and checks storage permissions on Android M and later. The pager is built only
 * once those permissions are present or granted, while initControl wires the toolbar search field
 * and buttons regardless. scollPager flips between the pages: moving forward, it hands the
 * selected items to the confirm page; moving back, it reloads the select list if the confirm
 * page's isUpdate is set. The shared flag MainActivity.FRM_AUDIO_MER_SHOW is true from
 * onViewCreated until onDestroyView.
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
import com.ixralio.mp3merger.videocutter.videomerger.screen.mergerAudio.AudioConfirmScreen
import com.ixralio.mp3merger.videocutter.videomerger.screen.mergerAudio.AudioSelectScreen
import com.ixralio.mp3merger.videocutter.videomerger.untils.Toolbox
import com.ixralio.mp3merger.videocutter.videomerger.widget.NonSwipeableViewPager

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Acts as its own click listener for the toolbar back and search/save buttons, routing both
 * through onClick.
 */
class AudioMergerScreen : Fragment(), View.OnClickListener {
    /**
     * Holds the two child pages in order, select at index 0 and confirm at index 1, and is set
     * only by initData.
     */
    private var customFragmentPagerAdapter: CustomFragmentPagerAdapter? = null

    private var mainActivity: MainActivity? = null
    /**
     * Both page fields stay null until initData runs, which is why the search watcher and the
     * event handler reach them with safe calls.
     */
    private var audioSelectScreen: AudioSelectScreen? = null
    private var audioConfirmScreen: AudioConfirmScreen? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_audio_merger, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity = activity as MainActivity?
        MainActivity.FRM_AUDIO_MER_SHOW = true
        // Registration is paired with unregister in onDestroyView, so each new view registers
        // once.
        EventBus.getDefault().register(this)
        requireView().findViewById<TextView>(R.id.tvTitleToolbar1).text = getString(R.string.music_merger)
        // Below M there are no runtime permissions, so the pages are built at once;
        // askForPermission repeats this version check itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            askForPermission()
        } else {
            initData()
        }
        // initControl runs whether or not the pages exist yet.
        initControl()

    }

    /**
     * Receives every String posted to the default bus; only the two exact strings below act, and
     * any other string is ignored.
     */
    @Subscribe
    fun clickBack(clickBack: String) {
        when (clickBack) {
            "click back audio merger" -> {
                // Reuses the toolbar back-button path, so an external back event follows the same
                // page-aware logic.
                onClick(requireView().findViewById<ImageView>(R.id.imBackToolbar1))
            }
            "update mussic merger" -> {
                // Reloads the select list, and does nothing if initData has not built the pages.
                audioSelectScreen?.initData()
            }
        }
    }

    override fun onDestroyView() {
        // Clearing the flag and unregistering before super stops events from reaching a fragment
        // whose view is being torn down.
        MainActivity.FRM_AUDIO_MER_SHOW = false
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    private fun initControl() {
        val searchEditText = requireView().findViewById<EditText>(R.id.edtSearchToolbar1)
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Each change filters the select page by the full current text; setText("") elsewhere
            // also fires this with an empty string.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                audioSelectScreen?.searchItem(s.toString())
            }

            override fun afterTextChanged(s: Editable) {}
        })

        requireView().findViewById<ImageView>(R.id.imBackToolbar1).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imSearchToolbar1).setOnClickListener(this)
    }

    /**
     * Requires mainActivity to be non-null. The pages are added in a fixed order that the
     * currentItem checks for 0 and 1 elsewhere rely on.
     */
    private fun initData() {
        mainActivity!!.creatFolderParent()
        audioSelectScreen = AudioSelectScreen.getInstance(this)
        audioConfirmScreen = AudioConfirmScreen.getInstance(this)
        customFragmentPagerAdapter = CustomFragmentPagerAdapter(childFragmentManager)
        customFragmentPagerAdapter!!.addFragment(audioSelectScreen!!, "")
        customFragmentPagerAdapter!!.addFragment(audioConfirmScreen!!, "")
        requireView().findViewById<NonSwipeableViewPager>(R.id.viewpagerAudioMerger).adapter = customFragmentPagerAdapter
        // The offscreen limit equals the page count (2), so both pages stay alive and the confirm
        // page keeps its state while the select page is shown.
        requireView().findViewById<NonSwipeableViewPager>(R.id.viewpagerAudioMerger).offscreenPageLimit = customFragmentPagerAdapter!!.count
    }

    /**
     * From page 0 it moves to page 1, swaps the search icon for save, closes search and passes the
     * selection to the confirm page; from page 1 it returns to page 0.
     */
    fun scollPager() {
        if (requireView().findViewById<NonSwipeableViewPager>(R.id.viewpagerAudioMerger).currentItem == 0) {
            requireView().findViewById<NonSwipeableViewPager>(R.id.viewpagerAudioMerger).currentItem = 1
            requireView().findViewById<ImageView>(R.id.imSearchToolbar1).setImageResource(R.drawable.ic_save)
            // Clearing the text fires onTextChanged with "", so the select list is unfiltered
            // before the field is hidden.
            requireView().findViewById<EditText>(R.id.edtSearchToolbar1).setText("")
            requireView().findViewById<EditText>(R.id.edtSearchToolbar1).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvTitleToolbar1).visibility = View.VISIBLE
            Toolbox.hideSoftKeyboard(requireActivity(), requireView().findViewById<EditText>(R.id.edtSearchToolbar1))
            audioConfirmScreen!!.initData(audioSelectScreen!!.getArrSelect())
        } else {
            requireView().findViewById<NonSwipeableViewPager>(R.id.viewpagerAudioMerger).currentItem = 0
            requireView().findViewById<ImageView>(R.id.imSearchToolbar1).setImageResource(R.drawable.ic_search)
            // When isUpdate is true, the select list is reloaded once, and resetting the flag
            // keeps later returns from reloading again.
            if (audioConfirmScreen!!.isUpdate) {
                audioSelectScreen!!.initData()
                audioConfirmScreen!!.isUpdate = false
            }
        }
    }

    override fun onClick(v: View) {
        when {
            v.id == R.id.imBackToolbar1 -> {
                // On the confirm page, back returns to the selection page; on the select page, it
                // leaves the screen.
                if (requireView().findViewById<NonSwipeableViewPager>(R.id.viewpagerAudioMerger).currentItem == 1) {
                    scollPager()
                } else {
                    mainActivity!!.popbackStack()
                    Toolbox.hideSoftKeyboard(requireActivity(), requireView().findViewById<EditText>(R.id.edtSearchToolbar1))
                }
            }

            v.id == R.id.imSearchToolbar1 -> {
                if (requireView().findViewById<NonSwipeableViewPager>(R.id.viewpagerAudioMerger).currentItem == 0) {
                    // On the select page this button toggles search by the field's visibility: if
                    // the field is shown it is cleared and hidden, otherwise it is opened with
                    // focus and the keyboard.
                    if (requireView().findViewById<EditText>(R.id.edtSearchToolbar1).isShown) {
                        requireView().findViewById<EditText>(R.id.edtSearchToolbar1).setText("")
                        requireView().findViewById<EditText>(R.id.edtSearchToolbar1).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.tvTitleToolbar1).visibility = View.VISIBLE
                        requireView().findViewById<ImageView>(R.id.imSearchToolbar1).setImageDrawable(resources.getDrawable(R.drawable.ic_search))
                        Toolbox.hideSoftKeyboard(requireActivity(), requireView().findViewById<EditText>(R.id.edtSearchToolbar1))
                    } else {
                        requireView().findViewById<EditText>(R.id.edtSearchToolbar1).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tvTitleToolbar1).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imSearchToolbar1).setImageDrawable(resources.getDrawable(R.drawable.ic_close))
                        requireView().findViewById<EditText>(R.id.edtSearchToolbar1).requestFocus()
                        Toolbox.showSoftKeybroad(requireActivity())
                    }
                } else if (requireView().findViewById<NonSwipeableViewPager>(R.id.viewpagerAudioMerger).currentItem == 1) {
                    // On the confirm page the button saves, but the save dialog opens only from
                    // the closeAd callback, after the interstitial step finishes.
                    InterstitialUtils.getInstance().showAds(object : InterstitialUtils.AdListener {
                        override fun closeAd() {
                            audioConfirmScreen!!.showDialogSave()
                        }
                    })
                }
            }
        }
    }

    fun askForPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If any one of the three permissions is missing, all three are requested together.
            if ((ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED)) {
                // Fragment.requestPermissions delivers the result to this fragment's
                // onRequestPermissionsResult.
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS), MainActivity.MY_PERMISSIONS_REQUEST_STORAGE)
            } else {
                initData()
            }
        } else {
            initData()
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == MainActivity.MY_PERMISSIONS_REQUEST_STORAGE) {
            // Only the first result, for READ_EXTERNAL_STORAGE, is checked; if it is denied,
            // initData is not called and the pages are not built.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initData()
            }
        }
    }
}
