/*
 * Turns Category items into spinner rows. Both the closed spinner view and each drop-down entry
 * inflate the spinner_item layout anew and show the category's name in its txtTitle view.
 */
package com.brabetor.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.brabetor.R
import com.brabetor.core.data.Category

import kotlinx.android.synthetic.main.spinner_item.view.*

class CategorySpinnerAdapter(context: Context) : ArrayAdapter<Category>(context, R.layout.spinner_item) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        return LayoutInflater.from(parent?.context).inflate(R.layout.spinner_item, parent, false)
            .apply {
                // Only the closed view is made non-focusable; drop-down rows keep the layout's own
                // focus setting.
                isFocusable = false
                txtTitle.text = getItem(position).categoryName
            }
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {

        return LayoutInflater.from(parent?.context).inflate(R.layout.spinner_item, parent, false)
            .apply {
                txtTitle.text = getItem(position).categoryName
            }
    }

}
