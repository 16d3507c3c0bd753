/*
 * Refreshes the stored programme guide from the panel's XMLTV file. update() downloads the file
 * with the saved credentials and parses it into Epg objects. In one transaction it then links each
 * programme to the live streams with its channel id, carries recording data over from the
 * programme it replaces, and swaps the whole Epg table. Everything runs blocking, on the
 * IntentService worker thread.
 */
package com.brabetor.core.epg

import android.app.IntentService
import android.content.Intent
import android.util.Xml
import com.brabetor.core.api.XCodesAdapter
import com.brabetor.core.common.Utils
import com.brabetor.core.common.now
import com.brabetor.core.data.Epg
import com.brabetor.core.data.Stream
import com.brabetor.utils.Prefs
import io.realm.Realm
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

/** Downloads the account's XMLTV guide and replaces the stored programmes with it. */
class EpgService : IntentService("EpgService") {

    /**
     * Any failure is only printed, so a failed update leaves the old guide and the old update time
     * in place.
     */
    override fun onHandleIntent(intent: Intent?) {
        try {
            update()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun update() {
        val server = Utils.getServerInfo()
        val user = Utils.getUserInfo()
        // Blocks until the body arrives; the parser below reads it as a stream.
        val body = XCodesAdapter.create(server.urlWithPort(), user.username, user.password).getXmltv().blockingGet()
        // use closes the body even if parsing throws.
        val programmes = body.use { parse(it.byteStream()) }
        val realm = Realm.getDefaultInstance()
        try {
            realm.executeTransaction { r ->
                val recordings = r.where(Epg::class.java).isNotNull("recordingPath").findAll().associateBy { it.id }
                // Streams grouped by epgChannelId, so a programme links to every stream that
                // shares its channel.
                val channels = r.where(Stream::class.java).equalTo("streamType", "live").findAll().groupBy { it.epgChannelId }
                programmes.forEach { epg ->
                    epg.channels.addAll(channels[epg.channelId].orEmpty())
                    // Keeps recordingPath and jobId for a recorded programme still in the guide;
                    // without this the delete below would lose them.
                    recordings[epg.id]?.let {
                        epg.recordingPath = it.recordingPath
                        epg.jobId = it.jobId
                    }
                }
                // Full replace: programmes missing from the new file are dropped.
                r.delete(Epg::class.java)
                r.insertOrUpdate(programmes)
            }
        } finally {
            realm.close()
        }
        // Reached only when download, parse and write all succeeded.
        Utils.saveEpgUpdateTime(now())
    }

    /** Reads the <programme> elements; times are shifted by the saved timeshift in hours. */
    private fun parse(input: InputStream): List<Epg> {
        // The timeshift is in hours and is added to every time, so a setting of 2 adds 7,200,000
        // ms.
        val shift = TimeUnit.HOURS.toMillis(Prefs(this).epgTimeshift.toLong())
        // XMLTV times are 14 digits followed by a zone offset such as +0100; Locale.US keeps
        // parsing independent of the device language.
        val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        val parser = Xml.newPullParser()
        parser.setInput(input, null)
        val programmes = ArrayList<Epg>()
        // The programme being read; title and desc attach only while it is set, so such tags
        // inside channel elements are ignored.
        var epg: Epg? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "programme" -> {
                        val start = parser.getAttributeValue(null, "start")
                        val stop = parser.getAttributeValue(null, "stop")
                        val channel = parser.getAttributeValue(null, "channel")
                        // A start or stop that does not fit the pattern makes parse throw, which
                        // aborts the whole update.
                        epg = Epg(
                            id = "$channel|$start",
                            start = start,
                            end = stop,
                            channelId = channel,
                            startTimestamp = format.parse(start)!!.time + shift,
                            stopTimestamp = format.parse(stop)!!.time + shift
                        )
                        programmes.add(epg)
                    }
                    "title" -> epg?.title = parser.nextText()
                    "desc" -> epg?.description = parser.nextText()
                }
            } else if (parser.eventType == XmlPullParser.END_TAG && parser.name == "programme") {
                // The closing tag ends the programme, so later title tags are not attached to it.
                epg = null
            }
        }
        return programmes
    }
}
