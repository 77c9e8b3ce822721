/*
 * Fills the group list once in onCreate with the four fixed groups, and wires the today row to
 * openListActivity with GROUP_ALL and Status.firstRow. onResume re-binds the group rows and
 * rereads today's counts from the database, so the figures change after tasks are edited
 * elsewhere.
 */
package com.belmemex.todo

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import org.jetbrains.anko.onClick

/**
 * Home screen: the four groups with their not-done counts, and today's pending, done and upcoming
 * counts. Each opens its list.
 */
class MainActivity : MyBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val groups = findViewById<RecyclerView>(R.id.rv_group)
        groups.layoutManager = LinearLayoutManager(this)
        groups.adapter = DynamicGroupAdapeter(listOf(GROUP_WORK, GROUP_FAMILY, GROUP_PERSONAL, GROUP_OTHERS), this)
        findViewById<View>(R.id.ll_today).onClick { openListActivity(GROUP_ALL, this, Status.firstRow) }
    }

    override fun onResume() {
        super.onResume()
        findViewById<RecyclerView>(R.id.rv_group).adapter!!.notifyDataSetChanged()
        // getStatusCount's result is unpacked by position as pending, done, upcoming.
        val (pending, done, upcoming) = getStatusCount(dbHelper)
        findViewById<TextView>(R.id.tv_Pending).text = "$pending"
        findViewById<TextView>(R.id.tv_Done).text = "$done"
        findViewById<TextView>(R.id.tv_Upcoming).text = "$upcoming"
    }
}

/**
 * Creates a new DbHelper on each access.
 */
private val MainActivity.dbHelper get() = DbHelper (this)
