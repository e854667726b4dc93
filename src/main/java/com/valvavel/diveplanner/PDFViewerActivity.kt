/*
 * Hosts an ItemDetailFragment in the pdf_viewer layout, with a toolbar, an up button and the
 * item_id taken from the launching intent.
 */
package com.valvavel.diveplanner

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class PDFViewerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        // Sets the window background before super.onCreate.
        window.setBackgroundDrawableResource(R.drawable.white_image);

        super.onCreate(savedInstanceState)
        setContentView(R.layout.pdf_viewer)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Adds the fragment only on first creation; on recreation the fragment manager restores
        // the existing one, and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            val fragment = ItemDetailFragment()
            val arguments = Bundle()
            arguments.putString("item_id",
                    intent.getStringExtra("item_id"))
            fragment.arguments = arguments
            supportFragmentManager.beginTransaction()
                    .add(R.id.item_detail_container, fragment)
                    .commit()
        }
    }
}
