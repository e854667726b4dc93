package com.valvavel.diveplanner.dialogs.widgets_library

import android.widget.LinearLayout
import com.valvavel.diveplanner.headlessinterface.SettingItem
import com.valvavel.diveplanner.headlessinterface.SettingsCollection

// This class renders repeating templates of settings controls -- header, icon, label, switches etc,
// for a TableView but does NOT add them directly to the TableView
// Rather, it renders them into lists of views per section for TableView's data source methods

object SettingsTableDatasourceRenderer: SettingsRendererAbstract() {

	// MARK: - Public methods

	/// Pass a collection of settings objects to obtain the LinearLayout's to be shown as table rows.
	/// The returned rows are grouped by section, matching the requirements of TableViewDatasource,
	/// hence the data source of TableView can simply call this method using the underlying table of settings
	/// objects of each data provider to obtain the LinearLayout's to be shown as table rows
	/// Should a return parameter be necessary, pass in a non-null controller to be a custom navigation
	/// handler for this subtree
	///
	/// - Parameters:
	///   - someSettings: A list of settings objects to be included in the renderings.
	///   - aParentController: A parent controller to handle navigation actions.
	/// - Returns: A map from section to the LinearLayout instances, each of which represents a row in the data provider's source table.
	fun renderSettingsDatasource(someSettings: SettingsCollection, aParentController: NavigationController?): HashMap<String, ArrayList<LinearLayout>> {
		// Keyed by section name. A HashMap has no defined order, so callers must order the
		// sections themselves.
		val renderedRowsPerSection = HashMap<String, ArrayList<LinearLayout>>()

		// This is stored on the shared singleton, so passing null also clears any controller left
		// over from an earlier call.
		parentDialog = aParentController

		// Every row must be built before any control is told that rendering is complete, so this
		// step runs first.
		renderCollectionForDatasource(someSettings, renderedRowsPerSection)

		// Inform the settings that their ControlRenderer objects have finished rendering
		for (aControl in itemsToUpdate)
			aControl.onRenderingDidComplete()

		return renderedRowsPerSection
	}

	private fun renderCollectionForDatasource(someSettings: SettingsCollection, datasourceContentBySection: HashMap<String, ArrayList<LinearLayout>>)
	{
		
	}
}
