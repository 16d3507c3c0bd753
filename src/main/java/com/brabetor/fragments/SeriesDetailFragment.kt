/*
 * Shows the detail screen for one series, identified by an id kept in the fragment arguments.
 * onViewCreated loads the series from Core, sets the HomeActivity title, then fills the poster,
 * the text fields and the favorite button label. The favorite button toggles the series in Core
 * and then reloads it. The Episodes button opens EpisodesFragment for the same id on the back
 * stack. Without arguments the id reads as 0.
 */
package com.brabetor.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.brabetor.R
import com.brabetor.activity.HomeActivity
import com.brabetor.core.api.Core
import com.brabetor.core.data.Series
import com.brabetor.utils.scaler

import kotlinx.android.synthetic.main.fragment_series_detail.*

class SeriesDetailFragment : Fragment()  {
    //region vars
    /** Kept in the arguments, so a fragment that the system rebuilds keeps its series. */
    private var seriesId: Int
        get() = arguments?.getInt("seriesId") ?: 0
        set(value) { arguments = Bundle().apply { putInt("seriesId", value) } }
    // Null until onViewCreated loads it, or when Core returns no series. Every reader uses safe
    // calls, so a missing series leaves the fields empty.
    private var series : Series? = null
     //endregion

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_series_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        series = Core.getSeries(seriesId)

       if (activity is HomeActivity) {
           (activity as HomeActivity).apply {
               setAppTitle("${series?.name} | Info")
               showSettings(true)
           }
        }

        Glide.with(this).load(series?.cover).into(imgPoster)

        updateData()
        updateFavoriteButton()

        btnEpisodes.setOnFocusChangeListener { v, hasFocus -> scaler(v, hasFocus, 1.1f) }
        btnAddToFavorites.setOnFocusChangeListener { v, hasFocus -> scaler(v, hasFocus, 1.1f) }
        btnAddToFavorites.setOnClickListener {
            series?.let{
                Core.toggleFavorite(it)
            }
            // Reloads the series instead of trusting the toggled object, so the label follows the
            // state Core holds.
            series = Core.getSeries(seriesId)
            updateFavoriteButton()
        }

        btnEpisodes.setOnClickListener {
            fragmentManager
                    ?.beginTransaction()
                    ?.addToBackStack(null)
                    ?.replace(R.id.content, EpisodesFragment.create(seriesId))
                    ?.commit()
        }
    }

    //region Helpers
    private fun updateFavoriteButton() {
        // Comparing with true makes a null series show "Add to Favorite".
        if (series?.isFavorite == true) btnAddToFavorites.text = "Remove Favorite"  else btnAddToFavorites.text = "Add to Favorite"
    }

    private fun updateData() {
        txtDirector.text = series?.director
        txtCast.text = series?.cast
        txtDescription.text = series?.plot
        txtGenre.text = series?.genre
    }
    //endregion

    companion object {
        /**
         * Only the id is kept in the arguments; the series itself is loaded in onViewCreated.
         */
        fun create(seriesId: Int) : SeriesDetailFragment {
            return SeriesDetailFragment().also {
                // The setter replaces the whole arguments bundle, so any other argument added
                // before this assignment would be lost.
                it.seriesId = seriesId
            }
        }
    }

}
