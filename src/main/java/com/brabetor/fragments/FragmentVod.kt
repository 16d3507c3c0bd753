/*
 * Shows a six-column grid of movies or series for one category and sort order, with a category
 * spinner and a sort spinner above it. onViewCreated wires both spinners to updateData and then
 * calls updateCategories; filling the category spinner selects a category, which sets categoryId
 * and calls updateData, and that hands the items from Core to the grid adapter. The type in the
 * arguments picks the movie or series calls at each step. Each load cancels the previous
 * subscription of its kind, and onDestroyView cancels both.
 */
package com.brabetor.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.brabetor.R
import com.brabetor.activity.HomeActivity
import com.brabetor.adapter.CategorySpinnerAdapter
import com.brabetor.core.api.Core
import com.brabetor.core.api.SortOrder
import com.brabetor.core.data.Series
import com.brabetor.core.data.Stream
import com.brabetor.utils.SpacesItemDecoration
import com.brabetor.utils.scaler

import io.reactivex.disposables.Disposable

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

import kotlinx.android.synthetic.main.fragment_movies.view.*

import net.idik.lib.slimadapter.SlimAdapter

class FragmentVod : Fragment() {

    /**
     * Picks the Core queries, the title and, through the item class, the detail screen.
     */
    enum class TYPE {
        MOVIE, SERIES
    }

    /** Kept in the arguments, so a fragment that the system rebuilds keeps its type. */
    private var type: TYPE
        get() = arguments?.getSerializable("type") as? TYPE ?: TYPE.MOVIE
        set(value) { arguments = Bundle().apply { putSerializable("type", value) } }
    /**
     * Stays -1 until the category spinner selects one or saved state restores one; if the sort
     * spinner fires first, updateData queries Core with -1.
     */
    private var categoryId: Int = -1
    private val cornerRadius by lazy { resources.getDimensionPixelOffset(R.dimen._10sdp) }
    private val margin by lazy { resources.getDimensionPixelOffset(R.dimen._1sdp) }
    /**
     * Item and category loads are held apart, so a new item load never cancels a pending category
     * load.
     */
    private var disposable: Disposable? = null
    private var catDisposable: Disposable? = null
    /**
     * Changed only by the sort spinner and kept when the category changes, so a new category is
     * shown in the current order.
     */
    private var sortOrder = SortOrder.DEFAULT
    private val catAdapter: CategorySpinnerAdapter by lazy {
        // Built on first use in onViewCreated, when a context is attached; touching it earlier
        // would throw.
        CategorySpinnerAdapter(context!!)
    }

    companion object {
        /**
         * The type is set on the new instance's arguments. A fragment built without create shows
         * movies.
         */
        fun create(type: TYPE): FragmentVod {
            return FragmentVod().apply {
                this.type = type
            }
        }
    }

    /**
     * Only categoryId goes in the saved state; the type already lives in the arguments.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("categoryId",categoryId)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_movies, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (activity is HomeActivity) {
            (activity as HomeActivity).setAppTitle(if (type == TYPE.MOVIE) "Movies" else "Series")
            (activity as HomeActivity).showSettings(true)
        }
        // Restored before updateCategories runs, so its callback can find and reselect this
        // category.
        savedInstanceState?.let {
            categoryId = it.getInt("categoryId")
        }
        // The instance is kept across configuration changes, so fields such as sortOrder survive
        // while the view is rebuilt.
        retainInstance = true
        requireView().recyclerView.apply {
            layoutManager = object : GridLayoutManager(this@FragmentVod.context, 6) {

            }
            val spacing = this@FragmentVod.resources.getDimensionPixelOffset(R.dimen._5sdp)
            addItemDecoration(SpacesItemDecoration(spacing))
            adapter = this@FragmentVod.adapter
        }

        requireView().spnCategories.apply {
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {

                }

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The position indexes the adapter's current list, so the id matches what the
                    // user sees.
                    categoryId = catAdapter.getItem(position).categoryId
                    updateData()
                }
            }
            adapter = this@FragmentVod.catAdapter
        }

        requireView().spnSort.apply {
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {

                }

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Depends on the order of sort_array: position 0 is the default, 1 is A to Z,
                    // and 2 or any higher position is Z to A.
                    sortOrder = when (position) {
                        0 -> SortOrder.DEFAULT
                        1 -> SortOrder.A_TO_Z
                        else -> SortOrder.Z_TO_A
                    }
                    updateData()
                }
            }
            adapter = ArrayAdapter(this@FragmentVod.context, R.layout.spinner_item, R.id.txtTitle, this@FragmentVod.resources.getStringArray(R.array.sort_array))

        }

        // Runs after both listeners are attached, so the selection made by the loaded categories
        // reaches updateData.
        updateCategories()
    }

    private fun updateCategories() {
        val categories = if (type == TYPE.MOVIE) Core.getMoviesCategories()
        else Core.getSeriesCategories()
        // An older request still pending is dropped, so its result can't replace a newer list.
        catDisposable?.dispose()
        catDisposable = categories.subscribe({
            catAdapter.clear()
            catAdapter.addAll(it)
            catAdapter.notifyDataSetChanged()
            // Filling the spinner selects the first category, so a restored one is selected again.
            val restored = it.indexOfFirst { c -> c.categoryId == categoryId }
            // If no category matches, as with -1 or a removed id, the first category stays
            // selected.
            if (restored >= 0) requireView().spnCategories.setSelection(restored)
        }, {
            // On error the spinner keeps its previous contents and nothing is reloaded.
            it.printStackTrace()
        })
    }

    private fun updateData() {
        val items = if (type == TYPE.MOVIE) Core.getStreamsInCategory(categoryId, sortOrder = sortOrder)
        else Core.getSeriesInCategory(categoryId, sortOrder = sortOrder)
        // Fast spinner changes each cancel the prior query, so only the last category and order
        // reach the grid.
        disposable?.dispose()
        disposable = items.subscribe({
            adapter.updateData(it)
        }, {
            it.printStackTrace()
        })
    }

    /**
     * One adapter serves both types: SlimAdapter binds each item by its class, Stream or Series,
     * into the same movie_card layout with the same rounded-corner poster and focus handling.
     */
    private val adapter by lazy {
        SlimAdapter.create()
            .register<Stream>(R.layout.movie_card) { data, injector ->
                injector.with(R.id.imgPoster) { it: ImageView ->
                    Glide.with(it).load(data.streamIcon).apply(
                        RequestOptions.bitmapTransform(
                            RoundedCornersTransformation(
                                cornerRadius,
                                margin
                            )
                        )
                    ).into(it)
                }.with<View>(R.id.movie_card) {
                    // On every focus change, the focus flag and the factor 1.1f go to scaler.
                    it.setOnFocusChangeListener { v, b ->
                        scaler(v, b, 1.1f)
                    }
                }.clicked(R.id.movie_card) {
                    // Added to the back stack, so Back returns to this grid; if the fragment has
                    // no fragment manager, the click does nothing.
                    fragmentManager?.beginTransaction()?.addToBackStack(null)
                        ?.replace(
                            R.id.content,
                            MovieDetailsFragment.create(data.streamId)
                        )?.commit()
                }
            }.register<Series>(R.layout.movie_card) { data, injector ->
                injector.with(R.id.imgPoster) { it: ImageView ->
                    Glide.with(it).load(data.cover).apply(
                        RequestOptions.bitmapTransform(
                            RoundedCornersTransformation(
                                cornerRadius,
                                margin
                            )
                        )
                    ).into(it)
                }.with<View>(R.id.movie_card) {
                    it.setOnFocusChangeListener { v, b ->
                        scaler(v, b, 1.1f)
                    }
                }.clicked(R.id.movie_card) {
                    // Opens the series detail with seriesId; a Stream card uses streamId and the
                    // movie detail instead.
                    fragmentManager?.beginTransaction()?.addToBackStack(null)
                        ?.replace(
                            R.id.content,
                            SeriesDetailFragment.create(data.seriesId)
                        )?.commit()
                }
            }
    }

    override fun onDestroyView() {
        // Cancels both loads so no callback runs requireView on a destroyed view.
        disposable?.dispose()
        catDisposable?.dispose()
        super.onDestroyView()
    }

}
