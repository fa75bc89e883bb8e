/*
 * Renders each category as a list row from MainActivity's category list. The row shows the
 * category name and its channel count, and the selected category gets an amber background with
 * black text.
 */
package com.example.karma

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class CategoriesAdapter(
    private val activity: MainActivity,
    categoryNames: List<String>
) : ArrayAdapter<String>(activity, 0, categoryNames) {
    
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.category_item, parent, false)
        val text = view.findViewById<TextView>(R.id.categoryText)

        // The position indexes activity.categories, not this adapter's own list, so both must stay
        // in the same order. For example ("Sport", 12) shows "Sport\n12 canale", while "Toate" and
        // "❤️ Favorite" show only their name.
        val (catName, catCount) = activity.categories[position]
        text.text = if (catName == "Toate" || catName == "❤️ Favorite") catName else "$catName\n$catCount canale"
        text.textSize = 12f
        text.setPadding(16, 20, 16, 20)

        val isSelected = catName == activity.selectedCategory
        if (isSelected) {
            view.setBackgroundColor(Color.parseColor("#FFC107"))
        } else {
            view.setBackgroundColor(Color.TRANSPARENT)
        }
        text.setTextColor(if (isSelected) Color.BLACK else Color.WHITE)
        return view
    }
}
