package com.brabetor.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.brabetor.R
import com.brabetor.activity.VodPlayerActivity
import com.brabetor.core.api.Core
import com.brabetor.core.data.Episode

import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.fragment_episodes.*

import net.idik.lib.slimadapter.SlimAdapter

class EpisodesFragment : Fragment() {

    /** Kept in the arguments, so a fragment that the system rebuilds keeps its series. */
    private var seriesId: Int
        get() = arguments?.getInt("seriesId") ?: 0
        set(value) { arguments = Bundle().apply { putInt("seriesId", value) } }
    private var episodes: List<Episode> = emptyList()
    private var disposable: Disposable? = null

    private val adapter by lazy {
        SlimAdapter.create()
            .register<Episode>(R.layout.episode_item) { data, injector ->
                // Episode has no number of its own: it is the position within its season.
                val number = episodes.filter { it.season == data.season }.indexOfFirst { it === data } + 1
                injector.text(R.id.txtTitle, "S${data.season} E$number - ${data.title}")
                    .clicked(R.id.episode_item) {
                        startActivity(Intent(context, VodPlayerActivity::class.java)
                            .putExtra("type", VodPlayerActivity.TYPE_SERIES)
                            .putExtra("episode", data))
                    }
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_episodes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        disposable = Core.getEpisodes(seriesId).subscribe({
            episodes = it
            adapter.updateData(it)
        }, {
            it.printStackTrace()
        })
    }

    override fun onDestroyView() {
        disposable?.dispose()
        super.onDestroyView()
    }

    companion object {
        fun create(seriesId: Int): EpisodesFragment {
            return EpisodesFragment().also {
                it.seriesId = seriesId
            }
        }
    }
}
