/*
 * Shows one module's computed dive results as a table that scrolls both ways, with a bottom drawer
 * for legends and an upgrade panel that replaces the table when the computation fails because of
 * license issues. onCreate resolves the module item from the fragment arguments and registers with
 * Units; onCreateView builds the view tree and needs that module already set. onStart and every
 * Observer update call computeAndDisplayResults, which toggles which children of mainView are
 * visible and refreshes the history badge. Toolbar actions open dialog editors on the same module
 * or export and share a PDF of the plan.
 */
package com.valvavel.diveplanner

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.google.android.material.appbar.CollapsingToolbarLayout
import com.valvavel.diveplanner.dummy.Modules
import com.valvavel.diveplanner.purchase.InappPurchaseInterface
import com.valvavel.diveplanner.utility.LayoutUtilities
import com.valvavel.diveplanner.utility.Localize

import java.io.File
import java.util.Observable
import java.util.Observer

import kotlin.math.roundToInt

import org.json.JSONObject

/**
 * A fragment displaying the detail screen of a single module item.
 */
class ItemDetailFragment : Fragment(), View.OnScrollChangeListener, Observer {
    /**
     * Resolved in onCreate from Modules.ITEM_MAP; its id decides which table view onCreateView
     * builds.
     */
    private var item: Modules.ModuleItem? = null
    private lateinit var upgradeLayout: LinearLayout
    private lateinit var legends: LinearLayout
    private lateinit var horizontalScrollView: HorizontalScrollView
    private lateinit var verticalScrollView: ScrollView
    private lateinit var tableView: TableView
    private lateinit var mainView: RelativeLayout
    /**
     * Starts true to match the drawer, which is inflated with its legends showing, so the first
     * tap on the handle hides them.
     */
    private var legendsDisplayed: Boolean = true
    /**
     * Kept only for modules other than DIVETABLE, so the toggle action can retitle it after
     * switching views.
     */
    private var detailedMenuItem: MenuItem? = null
    /**
     * Last result set that computed without error; it is left unchanged when a computation fails.
     */
    private var results: JSONObject? = null
    private lateinit var module: ModuleAdapterAbstract
    /**
     * Null until the options menu is created, so badge updates before that do nothing.
     */
    private var historyCountBadge: TextView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // DiveCellFactory gets its context here, before onCreateView builds any table.
        DiveCellFactory.setContext(requireContext())
        setHasOptionsMenu(true)
        Units.addObserver(this)
        // With no ARG_ITEM_ID, module stays uninitialized and onCreateView throws, because the
        // module id falls back to an empty string.
        arguments?.let {
            if (it.containsKey(ARG_ITEM_ID)) {
                // Load the module item specified by the fragment arguments.
                item = (Modules.ITEM_MAP[it.getString(ARG_ITEM_ID)])!!
                module = item!!.moduleAdapter!!
                module.setParent(this)
                activity?.findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout)?.title = item?.id
            }
        }
    }

    /**
     * Units.deleteObserver must match the addObserver in onCreate, or Units keeps the destroyed
     * fragment and keeps updating it.
     */
    override fun onDestroy() {
        super.onDestroy()
        Units.deleteObserver(this)
        // setParent observes purchases again when a detail screen is created.
        if (this::module.isInitialized) InappPurchaseInterface.deleteObserver(module)
    }

    /**
     * The badge is set to INVISIBLE rather than GONE, so it keeps its space in the action view;
     * for example, a count of 0 hides it and 2 shows "2".
     */
    private fun updateBadgeCountAndVisibility() {
        val count = module.getNumberOfDivesInHistory()

        historyCountBadge?.let {
            it.text = String.format("%d", count)
            // Update visibility: Show if count > 0, hide otherwise
            it.visibility = if (count > 0) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Without an item, only the raw inflated menu is shown, with no localized titles or badge.
        val moduleItem = item
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.toolbar, menu)
        moduleItem?.let {
            val detailedItem = menu.findItem(R.id.toggle_detailed)
            val gasItem = menu.findItem(R.id.action_gas)
            val historyItem = menu.findItem(R.id.action_history)
            val settingsItem = menu.findItem(R.id.action_settings)
            val shareDivePlanItem = menu.findItem(R.id.action_share)

            // Translatable labels

            detailedItem.setTitle(Localize.get("NORMAL_VIEW"))
            gasItem.setTitle(Localize.get("INSTRUCTIONSANDGAS"))

            historyItem.setTitle(Localize.get("PREVIOUS_DIVES"))
            settingsItem.setTitle(Localize.get("ADVANCESETTINGS"))
            shareDivePlanItem.setTitle(Localize.get("SHARE_DIVEPLAN"))
            // A menu item with a custom action view doesn't route clicks through
            // onOptionsItemSelected, so the same HistoryEditor is opened here as well.
            historyItem.actionView?.setOnClickListener {
                val consecutiveDiveEditor = HistoryEditor(module)
                val manager = requireActivity().supportFragmentManager
                consecutiveDiveEditor.show(manager, "consecutive_dives_editor")
            }
            historyCountBadge = historyItem.actionView?.findViewById(R.id.badge_count) as TextView?


            if (moduleItem.id == "DIVETABLE") {
                detailedItem.setVisible(false)
                shareDivePlanItem.setVisible(false)
            } else {
                detailedMenuItem = detailedItem
                // Dive planner
                gasItem.setIcon(R.drawable.gas_and_instructions)

            }

            // Initializes the badge now that it exists, since earlier badge updates had no view to
            // write to.
            updateBadgeCountAndVisibility()
        }

    }


    /**
     * Each dialog action gets the shared module, so its edits apply to the same module whose
     * results this screen shows.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val manager = requireActivity().supportFragmentManager

        return when (item.itemId) {
            R.id.action_history -> {
                val consecutiveDiveEditor = HistoryEditor(module)
                consecutiveDiveEditor.show(manager, "consecutive_dives_editor")
                true
            }

            R.id.action_conditions -> {
                val conditionSelector = ConditionsSelector(module)
                conditionSelector.show(manager, "condition_selector")
                true
            }

            R.id.action_settings -> {
                val diverSettingsSelector = DiverSettingsSelector(module)
                diverSettingsSelector.show(manager, "diver_settings_selector")
                true
            }

            R.id.action_gas -> {
                val gasSelectorFragment = GasSelector(module)
                gasSelectorFragment.show(manager, "gas_selector")
                true
            }

            // The action is ignored for table views that aren't DivePlanTableView. The title names
            // the view the table is in after toggling: DETAILED_VIEW when detailed is true,
            // otherwise NORMAL_VIEW.
            R.id.toggle_detailed -> {
                if (tableView is DivePlanTableView) {
                    val table = tableView as DivePlanTableView
                    var menuTitle = Localize.get("NORMAL_VIEW")
                    val menuItem = detailedMenuItem

                    table.toggleDetailed()
                    if (table.detailed) { menuTitle = Localize.get("DETAILED_VIEW") }

                    menuItem?.let {
                        it.title = menuTitle
                    }
                }
                true
            }

            // The local val shadows the field with its ModuleAdapterDivePlan type. Setting
            // renderPDF before computeAndReturnResults is what makes the computation fill
            // generatedPDFPath; if no path comes back, nothing is shared.
            R.id.action_share -> {
                if (module is ModuleAdapterDivePlan) {
                    val module = module as ModuleAdapterDivePlan
                    module.renderPDF = true
                    try {
                        // Old exports are deleted first so PDFs don't pile up in the cache
                        // directory.
                        this.cleanPreviousPDF()
                        module.computeAndReturnResults()
                        module.generatedPDFPath?.let { filePath ->
                            val file = File(filePath)
                            val name = file.nameWithoutExtension
                            val subject =
                                String.format("Diveplanner Tec & Rec - %s", name)
                            val intent = Intent(Intent.ACTION_SEND)
                            val text = Localize.get("SHARE_PLAN_MAIL_BODY")
                            // getUriForFile only accepts files under a path configured for this
                            // authority; otherwise it throws, and the catch below swallows the
                            // error.
                            val uri = FileProvider.getUriForFile(
                                requireContext(),
                                "com.valvavel.diveplanner.provider", file
                            )
                            // The read grant lets the receiving app open the content URI without
                            // holding storage permission.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            intent.type = "application/pdf"
                            intent.putExtra(Intent.EXTRA_STREAM, uri)
                            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                            intent.putExtra(Intent.EXTRA_TEXT, text)
                            startActivity(Intent.createChooser(intent, "Share via"))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // These reset lines run after the try/catch, so later computations don't
                    // render PDFs even if the export failed.
                    module.renderPDF = false
                    module.generatedPDFPath = null
                }

                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * Deletes only files with a .pdf extension directly in the cache directory, without descending
     * into subfolders. list() returns null on I/O error, and then nothing is deleted.
     */
    private fun cleanPreviousPDF() {
        val cacheDirPath = FileManager.getCacheDirectoryPath(requireContext())
        val cacheDir = File(cacheDirPath)
        if (cacheDir.isDirectory) {
            val children = cacheDir.list()
            if (children != null) {
                for (child in children) {
                    val file = File(cacheDir, child)
                    if (file.extension == "pdf") {
                        file.delete()
                    }
                }
            }
        }
    }

    /**
     * Both scroll views report to this listener; each forwards only its own axis and passes -1 for
     * the axis it doesn't move. Events are ignored while the table has no parent.
     */
    override fun onScrollChange(v: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        if (tableView.parent != null) {
            if (v == horizontalScrollView) {
                tableView.setScrollOffsets(scrollX, -1)
            } else {
                tableView.setScrollOffsets(-1, scrollY)
            }
        }
    }
    /**
     * mainView must be assigned before this runs, since the panel is added to it. It starts GONE
     * until a failed computation with license issues shows it.
     */
    fun makeUpgradeLayout() {
        val inflater = layoutInflater
        upgradeLayout = inflater.inflate(R.layout.upgrade_layout, null) as LinearLayout
        val button = upgradeLayout.findViewById(R.id.upgrade_button) as Button
        button.setOnClickListener {
                val purchaseStatusList = PurchaseStatusList()
                val manager = requireActivity().supportFragmentManager
                purchaseStatusList.show(manager, "premium_features")
            }
        // The panel is inflated without a root, so its layout params are set here to fill the
        // parent.
        upgradeLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            LayoutUtilities.affectText("UPGRADE_REQUIRED", upgradeLayout, R.id.upgrade_required_label)
            (upgradeLayout.findViewById(R.id.upgrade_button) as Button).text = Localize.get("UPGRADE_NOW")
        upgradeLayout.visibility = View.GONE
        mainView.addView(upgradeLayout)
    }
    /**
     * The drawer is added after the scroll views and pinned to the bottom with
     * ALIGN_PARENT_BOTTOM, so RelativeLayout draws it above the table.
     */
    fun makeLegendsDrawer() {
        legends = layoutInflater.inflate(R.layout.drawer, null) as LinearLayout

        val drawerHandle = legends.findViewById(R.id.drawer_handle) as LinearLayout
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        LayoutUtilities.affectText("IMPORTANT_INFORMATION", drawerHandle, R.id.drawer_title)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        drawerHandle.setOnClickListener {
            toggleLegends()
        }
        mainView.addView(legends, layoutParams)
    }
    /**
     * Only the legends area collapses; the handle stays visible so the drawer can be reopened.
     */
    private fun toggleLegends() {
        legendsDisplayed = !legendsDisplayed
        val legendsLayout = legends.findViewById(R.id.legends_layout) as LinearLayout
        val toggleSymbol = legends.findViewById(R.id.toggle_symbol) as TextView
        if (legendsDisplayed) {
            legendsLayout.visibility = View.VISIBLE
            toggleSymbol.text = "▼"
        } else {
            legendsLayout.visibility = View.GONE
            toggleSymbol.text = "▲"
        }
    }


    private fun makePadding(somePadding: Double) : Int {
        // Converts dp to pixels, rounded to the nearest. For example, 35 dp at density 3.0 gives
        // 105.
        return (somePadding * resources.displayMetrics.density).roundToInt()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // An unknown or missing id falls to the throw below.
        val moduleId = item?.id ?: ""
        val relativeLayout = RelativeLayout(activity)

        horizontalScrollView =
            HorizontalScrollView(requireActivity().applicationContext)
        verticalScrollView =
            ScrollView(requireActivity().applicationContext)

        // The planner gets 50 dp top and 35 dp bottom padding; the dive table below gets only the
        // 35 dp bottom padding.
        if (moduleId.equals("DIVEPLANNER")) {
            tableView =
                DivePlanTableView(
                    requireActivity().applicationContext,
                    this,
                    module,
                    relativeLayout
                )
            val topPadding = makePadding(50.0)
            val bottomPadding = makePadding(35.0)
            horizontalScrollView.setPadding(0, topPadding, 0, bottomPadding)
        } else if (moduleId.equals("DIVETABLE")) {
            tableView =
                DiveTableView(requireActivity().applicationContext, this, module)
            val bottomPadding = makePadding(35.0)
            horizontalScrollView.setPadding(0, 0, 0, bottomPadding)
        } else {
            throw Exception("Incorrect module selected")
        }


        // Nesting order: RelativeLayout holds the HorizontalScrollView, which holds the
        // ScrollView, which holds the table, so the table scrolls along both axes.
        verticalScrollView.addView(tableView)
        verticalScrollView.setOnScrollChangeListener(this)

        horizontalScrollView.addView(verticalScrollView)
        horizontalScrollView.setOnScrollChangeListener(this)

        // Index 0 keeps the scroll views beneath the upgrade panel and drawer added later.
        relativeLayout.addView(horizontalScrollView, 0)

        // mainView must be set before the two builders below, since they add children to it.
        mainView = relativeLayout
        makeUpgradeLayout()
        makeLegendsDrawer()
        return mainView
    }

    override fun onStart() {
        super.onStart()
        // Results are recomputed each time the fragment starts, picking up module edits made while
        // it was stopped.
        computeAndDisplayResults()
    }

    private fun affectLegendsToDrawer(someLegends: String) {
        val previewArea = legends.findViewById(R.id.legends_field) as TextView
        previewArea.text = someLegends
    }
    /**
     * The last entry is taken as the general message and shown without a bullet; any other entry
     * with the same text also loses its bullet. An empty list makes last() throw, so the caller
     * passes only non-empty lists. Rows are rebuilt on each call.
     */
    fun displayUpgradeLayoutWithIssues(someIssues: ArrayList<String>, inflater: LayoutInflater) {
        val upgradeIssues = upgradeLayout.findViewById(R.id.upgrade_issues) as LinearLayout
        val generalIssue = someIssues.last()
        upgradeIssues.removeAllViews()
        for (issue in someIssues) {
            val upgradeIssueRow = inflater.inflate(R.layout.upgrade_issue_row, null) as LinearLayout
            val upgradeIssueLabel = upgradeIssueRow.findViewById(R.id.upgrade_issue_label) as TextView
            if (issue == generalIssue) {
                upgradeIssueLabel.text = issue
            } else {
                upgradeIssueLabel.text = String.format("• %s", issue)
            }
            upgradeIssues.addView(upgradeIssueRow)
        }
    }

    /**
     * On success, every child of mainView except the upgrade panel is shown. On failure with
     * license issues, only the upgrade panel is shown. On failure without issues, visibility stays
     * as it was and only the legends text changes.
     */
    fun computeAndDisplayResults() {
        try {
            var content = this.module.computeAndReturnResults()
            // A missing "legends" key throws here, before any view changes, and leads to the
            // failure path.
            val legends = content.getString("legends")
            affectLegendsToDrawer(legends)
            val childCount = this.mainView.childCount
            for (i in 0 until childCount) {
                val view = mainView.getChildAt(i)
                if (upgradeLayout != view) {
                    view.visibility = View.VISIBLE
                } else {
                    view.visibility = View.GONE
                }
            }
            this.tableView.setTableContent(content)
            // results is updated only after setTableContent returns, so a table error leaves the
            // previous results in place.
            this.results = content
        } catch (e: Exception) {
            // Computation failed; if there are license issues, display the upgrade layout.
            val userErrors: ArrayList<String> = module.getLicenseIssues()
            val computationFailed = Localize.get("COMPUTATION_FAILED")
            affectLegendsToDrawer(computationFailed)
            if (userErrors.size > 0) {
                val childCount = mainView.childCount
                for (i in 0 until childCount) {
                    val view = mainView.getChildAt(i)
                    if (upgradeLayout == view) {
                        view.visibility = View.VISIBLE
                    } else {
                        view.visibility = View.GONE
                    }
                }
                // A purchase update may reach a fragment whose activity is gone; its views still inflate.
                val inflater = LayoutInflater.from(mainView.context)
                displayUpgradeLayoutWithIssues(userErrors, inflater)
            }
        }
        // Runs on both paths, so the badge follows the history count even after a failed
        // computation.
        updateBadgeCountAndVisibility()
    }
    /**
     * Called by any Observable this fragment observes, including Units as registered in onCreate;
     * it fully recomputes the results.
     */
    override fun update(o: Observable?, arg: Any?) {
        computeAndDisplayResults()
    }
    companion object {
        /**
         * The fragment argument representing the item ID that this fragment
         * represents.
         */
        const val ARG_ITEM_ID = "item_id"

    }

}
