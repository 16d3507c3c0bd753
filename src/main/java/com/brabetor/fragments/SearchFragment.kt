/*
 * Shows search results in a two-column grid for the text in etSearch, filtered by the spinner:
 * position 0 searches streams, 1 movies, and any other position series. Every keystroke, spinner
 * selection and favorite long-press calls updateData, which disposes the previous search
 * subscription before starting a new one and hands the results to the shared SlimAdapter. A tap on
 * a Stream opens LivePlayerActivity for live streams and MovieDetailsFragment otherwise. A tap on
 * a Series opens SeriesDetailFragment. Both fragment routes replace R.id.content and go on the
 * back stack.
 */
package com.brabetor.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter

import com.brabetor.R
import com.brabetor.activity.LivePlayerActivity
import com.brabetor.core.api.Core
import com.brabetor.core.data.Series
import com.brabetor.core.data.Stream
import com.brabetor.utils.SpacesItemDecoration

import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.fragment_search.*

import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.SlimInjector

class SearchFragment : Fragment() {
    //region vars
    private val adapter : SlimAdapter by lazy {
        // Built lazily, on first use in onViewCreated. Stream and Series items share one layout,
        // and SlimAdapter picks the injector by the class of each item.
        SlimAdapter.create()
                .register(R.layout.search_item, SlimInjector<Stream> { data, injector ->
                    injector.text(R.id.txtTitle, data.name)
                            .visibility(R.id.imgFavoriteIndicator, if (data.isFavorite) View.VISIBLE else View.INVISIBLE)
                            .longClicked(R.id.search_item, View.OnLongClickListener {
                                Core.toggleFavorite(data)
                                // Re-runs the whole search so the favorite indicator is redrawn
                                // from fresh data instead of patching one row; returning true
                                // consumes the long press so the click handler does not also fire.
                                updateData()
                                return@OnLongClickListener true
                            })
                            .clicked(R.id.search_item, View.OnClickListener {
                                // Only the exact value "live" goes to the player; any other stream
                                // type, including null, is treated as a movie.
                                if(data.streamType == "live") {
                                    startActivity(
                                            Intent(context, LivePlayerActivity::class.java).apply {
                                                putExtra("stream", data.streamId)
                                            }
                                    )
                                }else {
                                    // fragmentManager is null once the fragment is detached, and
                                    // the safe-call chain then does nothing.
                                    fragmentManager
                                            ?.beginTransaction()
                                            ?.addToBackStack(null)
                                            ?.replace(R.id.content, MovieDetailsFragment.create(data.streamId))
                                            ?.commit()
                                }
                            })
                })
                .register(R.layout.search_item, SlimInjector<Series> { data, injector ->
                    injector.text(R.id.txtTitle, data.name)
                            .visibility(R.id.imgFavoriteIndicator, if (data.isFavorite) View.VISIBLE else View.INVISIBLE)
                            .longClicked(R.id.search_item, View.OnLongClickListener {
                                Core.toggleFavorite(data)
                                updateData()
                                return@OnLongClickListener true
                            })
                            .clicked(R.id.search_item, View.OnClickListener {
                                fragmentManager
                                        ?.beginTransaction()
                                        ?.addToBackStack(null)
                                        ?.replace(R.id.content, SeriesDetailFragment.create(data.seriesId))
                                        ?.commit()
                            })
                })
    }

    /**
     * The running search, kept so the next updateData can cancel it.
     */
    private var disposable : Disposable? = null
    /**
     * Mirrors the spinner position. It starts at 0, so the first load searches streams.
     */
    private var type : Int = 0

    //endregion

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView.layoutManager = GridLayoutManager(context, 2)
        recyclerView.addItemDecoration(SpacesItemDecoration(resources.getDimensionPixelOffset(R.dimen._2sdp)))
        recyclerView.adapter = adapter

        etSearch.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each character starts a new search: typing "abc" issues three searches, and the
                // first two are disposed by updateData.
                updateData()
            }

        })

        spnType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {}

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The position is used directly as the search type, so the order of
                // R.array.type_array must match the branches in updateData.
                type = position
                updateData()
            }
        }

        spnType.adapter = ArrayAdapter<String>(context, R.layout.spinner_item, R.id.txtTitle, resources.getStringArray(R.array.type_array))
        updateData()
    }

    fun updateData() {
        // Disposing first keeps a slower, older search from overwriting newer results in the
        // adapter.
        disposable?.dispose()
        disposable = when(type) {
            0 -> {
                Core.searchStreams(etSearch.text.toString())
            }
            1 -> {
                Core.searchMovies(etSearch.text.toString())
            }
            else -> {
                Core.searchSeries(etSearch.text.toString())
            }
        }.subscribe({
            adapter.updateData(it)
        }, {
            // Errors are only printed, and the grid keeps whatever it showed before.
            it.printStackTrace()
        })
    }
}
