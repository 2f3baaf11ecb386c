package com.ixralio.mp3merger.videocutter.videomerger.screen

import android.Manifest
import android.annotation.SuppressLint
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
import com.ixralio.mp3merger.videocutter.videomerger.screen.studio.StudioAudioScreen
import com.ixralio.mp3merger.videocutter.videomerger.screen.studio.StudioVideoScreen
import com.ixralio.mp3merger.videocutter.videomerger.untils.Toolbox
import com.ixralio.mp3merger.videocutter.videomerger.widget.NonSwipeableViewPager

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

@SuppressLint("ValidFragment")
class StudioScreen() : Fragment(), View.OnClickListener {

    /**
     * Stores the type in the arguments bundle rather than a field, so the value survives when the
     * framework recreates the fragment through the no-argument constructor.
     */
    constructor(type: String) : this() {
        arguments = Bundle().apply { putString("type", type) }
    }

    /**
     * Read on each access. It throws if the fragment has no arguments or no "type" entry, so a
     * fragment built with the no-argument constructor and never given arguments fails here when
     * initData runs.
     */
    private val type: String get() = requireArguments().getString("type")!!

    private var mainActivity: MainActivity? = null

    private var customFragmentPagerAdapter: CustomFragmentPagerAdapter? = null

    /**
     * Both stay null until initData runs, which on API 23+ happens only after the permissions are
     * granted. The search listener and back() dereference them with !!.
     */
    internal var studioAudioScreen: StudioAudioScreen? = null
    internal var studioVideoScreen: StudioVideoScreen? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_studio, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The nullable cast still throws ClassCastException if the host activity is not a
        // MainActivity.
        mainActivity = activity as MainActivity?
        view.findViewById<TextView>(R.id.tvTitleToolbar1).text = getString(R.string.studio)

        // This flag is set to true here and reset to false in onDestroyView, so it tracks whether
        // this view currently exists.
        MainActivity.FRM_STUDIO_SHOW = true

        // This registration is paired with the unregister in onDestroyView, so there is one
        // EventBus registration per view lifetime.
        EventBus.getDefault().register(this)


        // On API 23 and above, setup waits for the runtime permission check. Below that, it runs
        // at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            askForPermission()
        } else {
            initData()
            initControl()
        }

    }

    /**
     * With no thread mode given, this runs on the posting thread. It receives every posted String,
     * but only the exact text "click back studio" triggers back().
     */
    @Subscribe
    fun clickBack(clickBack: String) {
        when (clickBack) {
            "click back studio" -> back()
        }
    }

    /**
     * When true, the toolbar enters selection mode: delete and select-all are shown and search is
     * hidden. When false, this is reversed. back() uses the search icon's visibility to tell which
     * mode is active.
     */
    fun longItemClick(click: Boolean) {
        if (click) {
            view!!.findViewById<ImageView>(R.id.imDeleteToolbar1).visibility = View.VISIBLE
            view!!.findViewById<ImageView>(R.id.imSelectAllToolbar1).visibility = View.VISIBLE
            view!!.findViewById<ImageView>(R.id.imSearchToolbar1).visibility = View.GONE
        } else {
            view!!.findViewById<ImageView>(R.id.imDeleteToolbar1).visibility = View.GONE
            view!!.findViewById<ImageView>(R.id.imSelectAllToolbar1).visibility = View.GONE
            view!!.findViewById<ImageView>(R.id.imSearchToolbar1).visibility = View.VISIBLE
        }
    }

    override fun onDestroyView() {
        MainActivity.FRM_STUDIO_SHOW = false
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }


    /**
     * init screen
     */
    private fun initControl() {

        // Each text change is routed to the page currently shown: index 0 goes to the audio screen
        // and index 1 to the video screen. Any other index is ignored.
        view!!.findViewById<EditText>(R.id.edtSearchToolbar1).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (view!!.findViewById<NonSwipeableViewPager>(R.id.viewpagerStudio).currentItem == 0) {
                    studioAudioScreen!!.searchFile(s.toString())
                } else {
                    if (view!!.findViewById<NonSwipeableViewPager>(R.id.viewpagerStudio).currentItem == 1) {
                        studioVideoScreen!!.searchFile(s.toString())
                    }
                }
            }
        })

        view!!.findViewById<ImageView>(R.id.imBackToolbar1).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tvAudio).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tvVideo).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.imSelectAllToolbar1).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.imDeleteToolbar1).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.imSearchToolbar1).setOnClickListener(this)

    }

    /**
     * init data
     */
    private fun initData() {
        mainActivity!!.creatFolderParent()

        // Both child callbacks only switch selection mode on. Leaving it happens in back().
        studioAudioScreen = StudioAudioScreen.newInstance(object : StudioAudioScreen.OnResult {

            override fun longClickItem() {
                longItemClick(true)
            }
        })
        studioVideoScreen = StudioVideoScreen.newInstance(object : StudioVideoScreen.OnResult {
            override fun longClickItem() {
                longItemClick(true)
            }
        })

        // The order of addFragment fixes the page indices, audio at 0 and video at 1. The search
        // listener and the type switch below depend on these indices.
        customFragmentPagerAdapter = CustomFragmentPagerAdapter(childFragmentManager)
        customFragmentPagerAdapter!!.addFragment(studioAudioScreen!!, "")
        customFragmentPagerAdapter!!.addFragment(studioVideoScreen!!, "")

        view!!.findViewById<NonSwipeableViewPager>(R.id.viewpagerStudio).adapter = customFragmentPagerAdapter

        // The limit equals the page count (2), so both child screens stay alive and can take
        // searchFile and resetData calls even when off screen.
        view!!.findViewById<NonSwipeableViewPager>(R.id.viewpagerStudio).offscreenPageLimit = customFragmentPagerAdapter!!.count

        // "save audio" selects page 0 and "save video" selects page 1. Any other type leaves the
        // pager on its default page with neither tab styled.
        when (type) {
            "save audio" -> {
                setViewbtn(view!!.findViewById<TextView>(R.id.tvAudio))
                view!!.findViewById<NonSwipeableViewPager>(R.id.viewpagerStudio).currentItem = 0
            }
            "save video" -> {
                setViewbtn(view!!.findViewById<TextView>(R.id.tvVideo))
                view!!.findViewById<NonSwipeableViewPager>(R.id.viewpagerStudio).currentItem = 1
            }
        }

    }


    /**
     * Back event
     */
    fun back() {
        val searchIcon = view!!.findViewById<ImageView>(R.id.imSearchToolbar1)

        // isShown is true only while the icon and all its ancestors are visible. A visible search
        // icon means selection mode is off, so back leaves the screen. Otherwise, back only clears
        // selection in both child screens and restores the toolbar.
        if (searchIcon.isShown) {
            mainActivity!!.popbackStack()
            Toolbox.hideSoftKeyboard(activity!!, view!!.findViewById<EditText>(R.id.edtSearchToolbar1))
        } else {
            studioAudioScreen!!.resetData()
            studioVideoScreen!!.resetData()
            longItemClick(false)
        }

    }


    /**
     * event click in this fragment
     */

    override fun onClick(v: View) {
        // Every click on the registered views is wrapped with this fragment and the clicked view
        // and handed to InterstitialUtils. What the click does is decided inside
        // StudioClickAction.
        InterstitialUtils.getInstance().showAds(StudioClickAction(this, v))
    }

    /**
     * set color for button
     * @param v: View
     */
    fun setViewbtn(v: View?) {


        // The chosen tab gets the bg_logo text color and the selected background, and the other
        // tab gets txt_item_date and the unselected background. An id other than the two tabs
        // changes nothing, and a null view throws.
        when (v!!.id) {

            R.id.tvAudio -> {
                view!!.findViewById<TextView>(R.id.tvAudio).setTextColor(resources.getColor(R.color.bg_logo))

                view!!.findViewById<TextView>(R.id.tvAudio).setBackgroundResource(R.drawable.btn_studio_select)

                view!!.findViewById<TextView>(R.id.tvVideo).setTextColor(resources.getColor(R.color.txt_item_date))

                view!!.findViewById<TextView>(R.id.tvVideo).setBackgroundResource(R.drawable.btn_studio_not_select)
            }

            R.id.tvVideo -> {
                view!!.findViewById<TextView>(R.id.tvVideo).setTextColor(resources.getColor(R.color.bg_logo))

                view!!.findViewById<TextView>(R.id.tvVideo).setBackgroundResource(R.drawable.btn_studio_select)

                view!!.findViewById<TextView>(R.id.tvAudio).setTextColor(resources.getColor(R.color.txt_item_date))

                view!!.findViewById<TextView>(R.id.tvAudio).setBackgroundResource(R.drawable.btn_studio_not_select)
            }
        }


    }


    /**
     * ask for storage and write-settings permissions when Android SDK version >= 23
     */
    fun askForPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // If any one of the three permissions is missing, all three are requested together.
            if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {

                // The answer arrives in onRequestPermissionsResult under the same request code.
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS), MainActivity.MY_PERMISSIONS_REQUEST_STORAGE)

            } else {
                initData()
                initControl()
            }
        } else {
            initData()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            MainActivity.MY_PERMISSIONS_REQUEST_STORAGE -> {
                // Only the first result, READ_EXTERNAL_STORAGE as ordered in the request array,
                // decides whether setup runs. If it is denied, nothing is initialized and the
                // child screens stay null.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    initData()
                    initControl()

                }
                // Results for other request codes fall through without any action.
                return
            }
        }
    }

}
