/*
 * Lists found game accounts in a RecyclerView and lets the player pick one row at a time. Binding
 * fills each row from its FindAccount entry. A tap flips the selected flags in data, redraws the
 * previously picked row and reports the new index through the callback from setSelectCallBack.
 * That callback must be set before any row is tapped. getSelected then returns the picked entry,
 * or null while nothing is picked.
 */
package com.draviza.sdk.ui

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.draviza.sdk.area.en.R
import com.draviza.sdk.model.FindAccount

class FindAccountRvAdapter(
    var activity: Activity,
    var data: MutableList<FindAccount>
) : RecyclerView.Adapter<FindAccountRvAdapter.ViewHolder>() {
    /**
     * Index into data of the picked row, or -1 while none is picked; it is kept in step with the
     * entries' selected flags.
     */
    private var mSelectedPos: Int = -1
    private lateinit var selectBack: ((Int) -> Unit)

    fun setSelectCallBack(callback: (Int) -> Unit) {
        selectBack = callback
    }

    fun getSelected(): FindAccount? = if (mSelectedPos == -1) null else data[mSelectedPos]

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val account = data[position]
        // An entry whose role name equals the new-game string shows only that name and hides the
        // login time. Other entries get the level appended, so role Foo at level 3 shows
        // "Foo(level 3)".
        if (account.roleName == activity.getString(R.string.bbg_text_dialog_find_account_new_game)) {
            holder.role.text = account.roleName
            holder.loginTime.visibility = View.GONE
        } else {
            holder.role.text = account.roleName + "(level " + account.roleLevel + ")"
            holder.loginTime.visibility = View.VISIBLE
        }
        // Only the text before the first space of signinTime is shown; with no space the whole
        // string is used.
        holder.loginTime.text = activity.getString(
            R.string.bbg_text_dialog_find_account_login_time,
            account.signinTime.split(" ")[0]
        )
        holder.layout.setBackgroundResource(
            if (account.selected) R.drawable.bbg_layout_dialog_btn_bg else R.drawable.bbg_layout_dialog_btn_bg_gray
        )
        holder.layout.setOnClickListener {
            if (mSelectedPos != position) {
                // The old pick's flag is cleared and its row rebound so it turns gray. The tapped
                // row's background is set directly instead of through a rebind.
                if (mSelectedPos != -1) {
                    data[mSelectedPos].selected = false
                    notifyItemChanged(mSelectedPos)
                }
                mSelectedPos = position
                data[mSelectedPos].selected = true
                holder.layout.setBackgroundResource(R.drawable.bbg_layout_dialog_btn_bg)
                selectBack(mSelectedPos)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(activity)
            .inflate(R.layout.bbg_layout_dialog_find_account_item, parent, false)
        return ViewHolder(v)
    }

    /**
     * Returning the position makes every row its own view type, so a row's view is never reused
     * for another position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var layout: LinearLayout = itemView.findViewById(R.id.bbg_layout_dialog_find_account_item)
        var role: TextView = itemView.findViewById(R.id.bbg_layout_dialog_find_account_role_info)
        var loginTime: TextView = itemView.findViewById(R.id.bbg_layout_dialog_find_account_login_time)
    }
}
