// Stands in for SlimAdapter: a RecyclerView adapter binding each item through the injector registered for its class.
package net.idik.lib.slimadapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

fun interface SlimInjector<T> {
    fun onInject(data: T, injector: IViewInjector)
}

class IViewInjector internal constructor(private val row: View) {

    fun interface Action<V : View> {
        fun action(view: V)
    }

    fun <V : View> with(id: Int, action: Action<V>) = apply { action.action(row.requireViewById(id)) }

    fun text(id: Int, text: CharSequence?) = with<TextView>(id) { it.text = text }

    fun visibility(id: Int, visibility: Int) = with<View>(id) { it.visibility = visibility }

    fun clicked(id: Int, listener: View.OnClickListener) = with<View>(id) { it.setOnClickListener(listener) }

    fun longClicked(id: Int, listener: View.OnLongClickListener) = with<View>(id) { it.setOnLongClickListener(listener) }
}

class SlimAdapter private constructor() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private class Entry(val type: Class<*>, val layout: Int, val injector: SlimInjector<Any?>)

    private val entries = ArrayList<Entry>()
    private var data: List<*> = emptyList<Any>()

    inline fun <reified T> register(layoutRes: Int, injector: SlimInjector<T>) = register(T::class.java, layoutRes, injector)

    @Suppress("UNCHECKED_CAST")
    @PublishedApi
    internal fun <T> register(type: Class<T>, layoutRes: Int, injector: SlimInjector<T>) =
        apply { entries.add(Entry(type, layoutRes, injector as SlimInjector<Any?>)) }

    fun updateData(data: List<*>?) = apply {
        this.data = data ?: emptyList<Any>()
        notifyDataSetChanged()
    }

    /** The entry registered for the item's exact class, else the first one its class is assignable to. */
    override fun getItemViewType(position: Int): Int {
        val type = data[position]!!.javaClass
        return entries.indexOfFirst { it.type == type }.takeIf { it >= 0 }
            ?: entries.indexOfFirst { it.type.isAssignableFrom(type) }.takeIf { it >= 0 }
            ?: throw IllegalStateException("No injector registered for ${type.name}")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(entries[viewType].layout, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        entries[holder.itemViewType].injector.onInject(data[position], IViewInjector(holder.itemView))

    override fun getItemCount() = data.size

    companion object {
        fun create() = SlimAdapter()
    }
}
