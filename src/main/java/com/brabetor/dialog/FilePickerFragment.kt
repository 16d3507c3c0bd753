/*
 * Dialog for browsing directories and choosing the recording folder. The current directory lives
 * in selectedItem, and updateData lists its subdirectories into a SlimAdapter and shows its path.
 * Tapping a row only selects and highlights it. Open lists inside the selection, Up moves to its
 * parent, and Select stores its path in Utils.recordingPath before closing.
 */
package com.brabetor.dialog

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.brabetor.R
import com.brabetor.core.common.Utils
import com.brabetor.utils.Constants

import java.io.File
import java.io.FileFilter

import net.idik.lib.slimadapter.SlimAdapter

class FilePickerFragment : BaseDialogFragment() {


    /**
     * Serves both as the highlighted row and as the directory whose contents Open lists. It
     * becomes null after Up from a filesystem root.
     */
    private var selectedItem: File? = null

    private val adapter: SlimAdapter by lazy {
        SlimAdapter.create()
            .register<File>(R.layout.file_item) { data, injector ->
                injector.text(R.id.txtTitle, data.name)
                    .clicked(R.id.file_item) {
                        selectedItem = data
                        // Rebinds every row so the old highlight is cleared and the new one is
                        // drawn.
                        adapter.notifyDataSetChanged()
                    }
                    .with<View>(R.id.file_item, { view ->
                        if (selectedItem?.absolutePath == data.absolutePath) {
                            view.setBackgroundColor(resources.getColor(R.color.colorPrimary))
                        } else {
                            view.setBackgroundResource(R.drawable.spinner_bg)
                        }
                    })
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.file_picker_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts from the saved recording folder, or from the base path when none is saved.
        selectedItem = File(Utils.recordingPath ?: Constants.BASE_PATH)
        view.findViewById<RecyclerView>(R.id.recyclerFiles).layoutManager =
            LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recyclerFiles).adapter = adapter
        updateData()
        view.findViewById<Button>(R.id.btnOpen).setOnClickListener {
            updateData()
        }
        view.findViewById<Button>(R.id.btnUp).setOnClickListener {
            selectedItem = selectedItem?.parentFile
            updateData()
        }
        view.findViewById<Button>(R.id.btnSelect).setOnClickListener {
            Utils.recordingPath = selectedItem?.path
            dismiss()
        }

    }

    private fun updateData() {
        // When the selection is null, for example after Up past the root, the list falls back to
        // the saved folder or base path while the path label goes blank.
        val path = selectedItem?.path ?: Utils.recordingPath ?: Constants.BASE_PATH
        // listFiles() yields null for unreadable or missing directories
        val dataList =
            File(path).listFiles(FileFilter { it.isDirectory })?.toMutableList() ?: mutableListOf()
        adapter.updateData(dataList)
        // The view must already exist, which holds here because the only callers are onViewCreated
        // and button clicks.
        this.view!!.findViewById<TextView>(R.id.txtPath).text = selectedItem?.path
    }
}
