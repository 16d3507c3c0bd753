package com.brabetor.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.brabetor.R
import com.brabetor.activity.HomeActivity
import com.brabetor.activity.VodPlayerActivity
import com.brabetor.core.api.Core
import com.brabetor.utils.scaler

import kotlinx.android.synthetic.main.fragment_movie_detail.*

class MovieDetailsFragment : Fragment() {

    /** Kept in the arguments, so a fragment that the system rebuilds keeps its movie. */
    private var streamId: Int
        get() = arguments?.getInt("streamId") ?: 0
        set(value) { arguments = Bundle().apply { putInt("streamId", value) } }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_movie_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val stream = Core.getStream(streamId)

        if (activity is HomeActivity) {
            (activity as HomeActivity).apply {
                setAppTitle("${stream?.name ?: ""} | Info")
                showSettings(true)
            }
        }

        Glide.with(this).load(stream?.streamIcon)
                .apply(RequestOptions.placeholderOf(R.drawable.placeholder)).into(imgPoster)
        txtName.text = stream?.name

        btnPlay.setOnFocusChangeListener { v, hasFocus -> scaler(v, hasFocus, 1.1f) }
        btnPlay.setOnClickListener {
            startActivity(Intent(context, VodPlayerActivity::class.java)
                    .putExtra("type", VodPlayerActivity.TYPE_MOVIE)
                    .putExtra("stream", streamId))
        }
    }

    companion object {
        fun create(streamId: Int): MovieDetailsFragment {
            return MovieDetailsFragment().also {
                it.streamId = streamId
            }
        }
    }
}
