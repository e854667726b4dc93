package com.valvavel.diveplanner.dialogs.widgets_library

import android.widget.LinearLayout
import com.valvavel.diveplanner.headlessinterface.SETTING_COLLECTION_MODE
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

	// A tap on a disclosed sub collection or disclosable item pushes through the controller
	// passed to renderSettingsDatasource; without one it does nothing.
	override fun pushSettingsCollection(someSettings: SettingsCollection) {
		parentDialog?.pushView(PushableSettingsCollection(someSettings))
	}

	override fun pushDisclosableItem(someSetting: SettingItem) {
		val label = someSetting.itemPrimaryLabel!!
		val content = parentDialog?.makeDetailsAndPush(label) as LinearLayout? ?: return
		content.addView(makeSectionHeaderWithLabel(label))
		content.addView(renderItemLayout(someSetting, HashMap()))
	}

	// One section per collection, keyed by the collection identifier. An inline sub collection is a
	// section of its own; a disclosed one is a row of its parent's section. Rows are rendered into
	// a scratch layout, then taken out of it, since the table gives each row its own parent.
	private fun renderCollectionForDatasource(someSettings: SettingsCollection, datasourceContentBySection: HashMap<String, ArrayList<LinearLayout>>)
	{
		val layoutsByIdentifier = HashMap<String, LinearLayout>()
		val sectionLayout = LinearLayout(context)
		val sectionRows = ArrayList<LinearLayout>()

		for (theItem in someSettings.collectionItems)
		{
			if (theItem !is SettingsCollection)
				renderItem(theItem as SettingItem, sectionLayout, layoutsByIdentifier)
			else if (theItem.layoutMode == SETTING_COLLECTION_MODE.SETTINGS_COLLECTION_INLINE)
				renderCollectionForDatasource(theItem, datasourceContentBySection)
			else
				renderSectionTitleAndDisclose(theItem, sectionLayout, layoutsByIdentifier)
		}

		for (i in 0 until sectionLayout.childCount)
			sectionRows.add(sectionLayout.getChildAt(i) as LinearLayout)
		sectionLayout.removeAllViews()
		datasourceContentBySection[someSettings.collectionIdentifier] = sectionRows
	}
}
