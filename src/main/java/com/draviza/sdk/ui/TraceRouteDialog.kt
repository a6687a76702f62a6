/*
 * Shows a dialog where the user types a host, runs a traceroute on it and watches each result
 * appear in a list. As a singleton it keeps the open dialog, input field, list and adapter in
 * fields, and each showDialog call replaces them. showDialog first resets a non-default font scale
 * and then builds the layout. initLayout wires the back and start buttons and binds a shared row
 * list to a two-line SimpleAdapter. Traceroute callbacks post their row updates through the list
 * view, so rows and adapter change only on the UI thread.
 */
package com.draviza.sdk.ui

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.SimpleAdapter

import androidx.appcompat.app.AlertDialog

import com.draviza.sdk.base.R
import com.draviza.sdk.model.TraceRouteBean
import com.draviza.sdk.util.TraceRouteUtil

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale

object TraceRouteDialog {
    private var alertDialog: AlertDialog? = null
    private lateinit var editText: EditText
    private lateinit var listView: ListView
    private lateinit var adapter: SimpleAdapter

    fun showDialog(activity: Activity) {
        val res: Resources = activity.resources
        // Reset the configuration to defaults when a non-default font scale is active
        if (res.configuration.fontScale != 1F) {
            // A fresh Configuration set to defaults has font scale 1, so resources read after the
            // update use the default scale. scaledDensity is computed from the font scale read
            // before the update.
            val newConfig = Configuration()
            newConfig.setToDefaults()
            val dm = res.displayMetrics
            val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.defaultDisplay.getMetrics(dm)
            dm.scaledDensity = dm.density * res.configuration.fontScale
            res.updateConfiguration(newConfig, dm)
        }
        val builder = AlertDialog.Builder(activity, R.style.TraceRouteDialog)
        val layout = LayoutInflater.from(activity).inflate(R.layout.bbg_dialog_traceroute, null)
        initLayout(layout)
        builder.setView(layout)
        // With cancel disabled, the layout's back image is what dismisses the dialog.
        builder.setCancelable(false)
        alertDialog = builder.create()
        alertDialog?.show()
    }

    private fun initLayout(layout: View) {
        layout.findViewById<ImageView>(R.id.back_layout).setOnClickListener {
            alertDialog?.dismiss()
        }
        // This row list is shared by the adapter and the traceroute callbacks. In each row, t1
        // holds the main text and t2 holds the time the row was added.
        val mDataRef: MutableList<Map<String, String>> = ArrayList()
        editText = layout.findViewById(R.id.url_edit_text)
        layout.findViewById<Button>(R.id.start).setOnClickListener {
            // Clearing notifies the adapter at once, so the list never counts rows the data lacks.
            mDataRef.clear()
            adapter.notifyDataSetChanged()
            val traceRouteUtil: TraceRouteUtil = TraceRouteUtil.getInstance()
            traceRouteUtil.startTraceRoute(
                editText.text.toString(), object : TraceRouteUtil.TraceRouteListener {
                    override fun onNetTraceUpdated(traceRouteBean: TraceRouteBean.TraceRouteDataBean) {
                        // Posting through listView runs the append and the adapter notify on the
                        // UI thread, in the order the callbacks arrived.
                        listView.post {
                            val itemData = HashMap<String, String>()
                            val sdf = SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss",
                                Locale.getDefault()
                            )
                            val currentTimeData = sdf.format(Date())
                            itemData["t2"] = currentTimeData
                            itemData["t1"] = traceRouteBean.toString()
                            mDataRef.add(itemData)
                            adapter.notifyDataSetChanged()
                        }
                    }

                    override fun onNetTraceFinished(success: Boolean) {
                        listView.post {
                            val itemData = HashMap<String, String>()
                            val sdf = SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss",
                                Locale.getDefault()
                            )
                            val currentTimeData = sdf.format(Date())
                            itemData["t2"] = currentTimeData
                            // The closing row reads "Finish" whether or not success is true.
                            itemData["t1"] = "Finish"
                            mDataRef.add(itemData)
                            adapter.notifyDataSetChanged()
                        }
                    }
                })
        }
        // listView and adapter are assigned after the start listener is built but before any tap,
        // so the callbacks find them set.
        listView = layout.findViewById(R.id.trace_list)
        adapter = SimpleAdapter(
            layout.context,
            mDataRef,
            android.R.layout.simple_list_item_2,
            arrayOf("t1", "t2"),
            intArrayOf(android.R.id.text1, android.R.id.text2)
        )
        listView.adapter = adapter
    }

}
