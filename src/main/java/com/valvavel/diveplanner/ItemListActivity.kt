/*
 * Builds the app's main screen: a list of modules that shows the chosen module's detail fragment
 * beside the list on tablets and opens it in a separate activity on handsets. onCreate first
 * prepares shared state: copied resources, activity references for localisation and purchases, and
 * units. It then builds the list and shows the disclaimer once. The nested adapter binds each
 * module row and sends taps through one shared listener to selectModule, which highlights the row
 * and reuses detail fragments cached by module id in the activity's map. The preferences and user
 * manual entries open as dialogs instead of detail views.
 */
package com.valvavel.diveplanner

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.valvavel.diveplanner.dummy.Modules
import com.valvavel.diveplanner.dummy.Modules.ModuleItem
import com.valvavel.diveplanner.purchase.InappPurchaseInterface
import com.valvavel.diveplanner.startup.AppStartupCopyResourcesHelper
import com.valvavel.diveplanner.utility.ActivityHandler
import com.valvavel.diveplanner.utility.Localize

/**
 * An activity representing a list of modules. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a [ItemDetailActivity] representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 */
class ItemListActivity : AppCompatActivity()
{

    /**
     * Read from the isTablet resource in onCreate and handed to the adapter, so it decides between
     * the side-by-side pane and launching ItemDetailActivity.
     */
    private var twoPane: Boolean = false
    private var viewAdapter: SimpleItemRecyclerViewAdapter? = null

    /**
     * Cache fragments by id.
     */
    val fragments = HashMap<String, ItemDetailFragment>()

    /**
     * Delegates to the startup helper, which decides for itself whether a copy is needed.
     */
    private fun copyAssetResources()
    {
        AppStartupCopyResourcesHelper.copyResourcesIfNeeded(this)
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {

        // Runs before super.onCreate and before anything else in this method, so the copied
        // resources exist before the rest of startup.
        copyAssetResources()
        println(APIAdapter.version)
        window.setBackgroundDrawableResource(R.drawable.white_image)
        super.onCreate(savedInstanceState)

        // save activity for reference in shared code
        ActivityHandler.setActivity(this)
        // set the parent activity for language resolution
        Localize.setCurrentActivity(this)
        // Registered here so purchase results forwarded from onActivityResult reach an interface
        // that knows this activity.
        InappPurchaseInterface.setCurrentActivity(this)

        setContentView(R.layout.activity_item_list)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setLogo(R.drawable.logo_white)

        /**
         * Whether or not the activity is in two-pane mode, i.e. running on a tablet
         * device.
         */
        twoPane = resources.getBoolean(R.bool.isTablet)

        // setup the units
        // we have to do this somewhere in here
        APIAdapter.applicationContext = applicationContext
        // The application context is stored on APIAdapter before units are loaded and before the
        // list is built.
        Units.loadUnits(applicationContext)
        APIAdapter.version
        val recyclerView = findViewById<RecyclerView>(R.id.item_list)
        setupRecyclerView(recyclerView)

        // The flag lives outside this activity and is set before the dialog is shown, so a
        // recreated activity does not show the disclaimer again.
        if (DiveplannerApplication.didShowDisclaimer == false)
        {
            DiveplannerApplication.didShowDisclaimer = true
            showDisclaimer()
        }
    }

    private fun showDisclaimer()
    {
        var disclaimer = DisclaimerController()
        disclaimer.show(supportFragmentManager, "disclaimer_view")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        return when (item.itemId)
        {
            android.R.id.home ->
            {
                // Up navigation returns to this list activity.
                navigateUpTo(Intent(this, ItemListActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun setupRecyclerView(recyclerView: RecyclerView)
    {
        // The adapter gets the static module list and the pane mode fixed at creation time.
        viewAdapter = SimpleItemRecyclerViewAdapter(this, Modules.ITEMS, twoPane)
        recyclerView.adapter = viewAdapter
    }

    class SimpleItemRecyclerViewAdapter(
            private val parentActivity: ItemListActivity,
            private val values: List<ModuleItem>,
            private val twoPane: Boolean) : RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder>()
    {

        /**
         * A single listener is shared by every row and assigned in init; it recovers the tapped
         * module from the row's tag.
         */
        private val onClickListener: View.OnClickListener
        /**
         * Only holders bound at positions 0 and 1 are appended, in bind order. selectModule
         * indexes this list by the item's position in values.
         */
        private val selectableViewHolders  = ArrayList<ViewHolder>()
        /**
         * Keeps the automatic first selection to once for this adapter, even though attach fires
         * for every row.
         */
        private var firstItemSelected = false


        /**
         * This runs every time any row attaches. In two-pane mode, the first attach selects the
         * first module; later ones keep the module the user chose.
         */
        override fun onViewAttachedToWindow(holder: ViewHolder)
        {
            super.onViewAttachedToWindow(holder)
            // open detailed view per default when start application
            if(twoPane && !firstItemSelected)
            {
                firstItemSelected = true
                // values.first() throws on an empty module list, so two-pane mode needs at least
                // one module.
                this.selectFirstItem()
            }

        }

        private fun selectModule(item: ModuleItem) {
            // The PREFERENCES and USER_MANUAL ids open dialogs and leave the current highlight and
            // detail pane unchanged.
            if(item.id == "PREFERENCES")
            {
                displayApplicationSettings()
            }
            else
            {
                if (item.id == "USER_MANUAL") {
                    displayPDFHelpGuide()
                } else {
                    // Every tracked row is cleared before the tapped one is highlighted, so at
                    // most one row appears selected.
                    val pos = values.indexOf(item)
                    this.deselectAllItems()
                    selectItem(selectableViewHolders[pos], true)
                    if (twoPane) {
                        // Fetch cached fragment
                        var fragment = parentActivity.fragments[item.id]
                        if (fragment == null) {
                            fragment = ItemDetailFragment()
                            val arguments = Bundle()
                            arguments.putString("item_id", item.id)
                            fragment.arguments = arguments
                            // Add fragment to cache
                            parentActivity.fragments.put(item.id, fragment)
                        }
                                // If fragment is in cache - use it
                                // Else - create one and cache

                        parentActivity.supportFragmentManager
                                .beginTransaction()
                                .replace(R.id.item_detail_container, fragment)
                                .commit()
                    } else {
                        // On handsets the module id travels as the item_id extra, the same key the
                        // fragment gets as an argument.
                        val intent = Intent(parentActivity, ItemDetailActivity::class.java).apply {
                            putExtra("item_id", item.id)
                        }
                        parentActivity.startActivity(intent)
                    }
                }
            }
        }

        private fun selectFirstItem()
        {
            selectModule(values.first())
        }

        private fun deselectAllItems()
        {
            for(vh in this.selectableViewHolders)
            {
                selectItem(vh, false)
            }
        }

        private fun selectItem(aViewHolder: ViewHolder, isSelected: Boolean)
        {
            val mainView = aViewHolder.mainView
            val tv = mainView.findViewById<TextView>(R.id.content)

            if(isSelected)
            {
                val color = ContextCompat.getColor(this.parentActivity, R.color.white)
                // Selected rows get a gray background and white text. Deselected rows have their
                // background cleared with resource 0 and get black text.
                mainView.setBackgroundResource(R.color.inactiveGray)
                tv.setTextColor(color)
            }
            else
            {
                val color = ContextCompat.getColor(this.parentActivity, R.color.black)
                mainView.setBackgroundResource(0)
                tv.setTextColor(color)

            }
        }

        private fun displayApplicationSettings() {
            val appSettingsDialog = AppSettings()
            val fm = parentActivity.supportFragmentManager
            // The settings dialog is shown under the tag premium_features.
            appSettingsDialog.show(fm, "premium_features")

        }

        private fun displayPDFHelpGuide()
        {
            val pdfDocument = PDFViewerFragment()
            val fragmentManager = this.parentActivity.supportFragmentManager
            pdfDocument.show(fragmentManager, "user_guide")
        }



        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = values[position]
            // The row icon is looked up by name from item.image among the drawables. getIdentifier
            // returns 0 when no drawable has that name.
            val context: Context = parentActivity.baseContext
            val resources: Resources = context.resources
            val id: Int = resources.getIdentifier(item.image, "drawable", context.packageName)
            val color = ContextCompat.getColor(parentActivity.baseContext, R.color.colorDiveplanner)
            holder.contentView.text = Localize.get(item.id)
            // SRC_ATOP tints the opaque pixels of every icon with the app colour and keeps their
            // transparency.
            holder.imageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            holder.imageView.setImageResource(id);

            with(holder.itemView) {
                // The tag carries the module, so the shared listener can find it without knowing
                // the row position.
                tag = item

                setOnClickListener(onClickListener)
            }

            // Only the first two positions take part in highlighting. Because holders are appended
            // on every bind, the same holder can be added more than once.
            if(position < 2) {
                selectableViewHolders.add(holder)
            }
        }

        override fun getItemCount() = values.size

        /**
         * An inner class, so it is tied to this adapter instance. The lookups are done once per
         * inflated row.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val mainView = view
            val imageView: ImageView = view.findViewById(R.id.id_image)
            val contentView: TextView = view.findViewById(R.id.content)
        }

        init {
            onClickListener = View.OnClickListener { v ->
                val item = v.tag as ModuleItem
                selectModule(item)
            }
        }
    }

    // override this method for in app purchase support
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        // In-app purchase results are passed to the purchase interface after the default handling.
        InappPurchaseInterface.parseActivityResults(requestCode, resultCode, data)
    }

}
