/*
 * Shows the user's feedback questions, each a JSON object, as rows of a RecyclerView and lets the
 * user open or delete one. Binding reads content, createdTime and status from each object and maps
 * the status to a localized label. A row tap opens FaqChatActivity with the whole object passed as
 * a string. The delete icon asks for confirmation, then shows a loading dialog and sends a removal
 * request by the item's "_id". Success and failure both close that dialog; success also has
 * FaqActivity reload the list, and failure shows a toast.
 */
package com.draviza.sdk.faq.ui

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.FaqApiManager
import com.draviza.sdk.faq.FaqActivity
import com.draviza.sdk.faq.FaqChatActivity
import com.draviza.sdk.faq.R
import com.draviza.sdk.ui.LoadingDialog
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.safedk.android.utils.Logger

class FaqListRvAdapter(var activity: FragmentActivity, var listData: List<JsonElement>) : RecyclerView.Adapter<FaqListRvAdapter.ViewHolder>() {

    /**
     * Holds the five child views of one row so binding does not look them up again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var layout: RelativeLayout
    var contentText: TextView
    var timeText: TextView
    var deleteBtn: ImageView
    var statusText: TextView
    init {
        layout = itemView.findViewById<RelativeLayout>(R.id.faq_list_item_layout)
        contentText = itemView.findViewById<TextView>(R.id.content_tv)
        timeText = itemView.findViewById<TextView>(R.id.time_tv)
        deleteBtn = itemView.findViewById<ImageView>(R.id.delete_iv)
        statusText = itemView.findViewById<TextView>(R.id.status_tv)
    }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The parent is passed only for layout params; false leaves attaching the row to
        // RecyclerView.
        val itemView = LayoutInflater.from(activity).inflate(R.layout.bbg_fragment_faq_list_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return this.listData.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listData[position]
        // Each get(...).asString assumes the key exists with a string value; a missing key makes
        // get return null and the call throws.
        val itemJson:JsonObject = item.asJsonObject
        holder.contentText.text = itemJson.get("content").asString
        holder.timeText.text = itemJson.get("createdTime").asString
        // Only "REPLYED" and "FINISHED" get their own labels; any other status, including an
        // unknown one, shows the no-reply label.
        holder.statusText.text = when(itemJson.get("status").asString){
            "REPLYED" -> activity.getString(R.string.bbg_text_replied_status)
            "FINISHED" -> activity.getString(R.string.bbg_text_feedback_closed_status)
            else -> activity.getString(R.string.bbg_text_no_reply_status)
        }
        // Listeners are set again on every bind, so a recycled holder acts on its current item and
        // not the one it showed before.
        holder.deleteBtn.setOnClickListener{
            showConfirmRemoveDialog(item)
        }
        holder.layout.setOnClickListener{
            // The chat screen receives the full question object serialized as JSON under the
            // "question" extra.
            safedkStartActivity(activity,
                    Intent(activity, FaqChatActivity::class.java).putExtra("question", itemJson.toString()))
        }
    }

    private fun showConfirmRemoveDialog(item:JsonElement){
        AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.bbg_text_remove_feedback_confirm))
                .setPositiveButton(android.R.string.ok) { _, _ -> LoadingDialog.show(activity)
                    doRemoveQuestion(item)
                }
                .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
                .show()

    }

    private fun doRemoveQuestion(item:JsonElement){
        CommonApiManager.retrofit(FaqApiManager) {
            // The id is read from the item captured when the row was bound.
            api = FaqApiManager.removeQuestion(item.asJsonObject.get("_id").asString)
            onSuccess {
                LoadingDialog.dismiss()
                (activity as? FaqActivity)?.loadQuestions()
            }
            // t.message may be null, in which case the toast text ends in "null".
            onFailed { t ->
                LoadingDialog.dismiss()
                Toast.makeText(activity, "apiFailed : " + t.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Each position gets its own view type, so a holder is only reused for the same position,
        // though every type inflates the same layout.
        return position
    }

    companion object {
        // Logs the call, then starts the activity unless the intent is null
        @JvmStatic
        fun safedkStartActivity(activity: FragmentActivity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/FragmentActivity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }
    }

}
