/*
 * Keeps one fragment per item id and batches every add and remove into one shared transaction,
 * which the first add or remove after startUpdate opens and finishUpdate commits at once.
 * Fragments are found by getItemId rather than by position, so instantiateItem reuses a live
 * fragment for an id. destroyItem keeps the fragment's state so that the next getItem instance for
 * that id starts from it. New fragments start hidden, and setPrimaryItem shows the current one and
 * tells subclasses through onPrimaryFragmentChanged. saveState and restoreState carry both maps in
 * one Bundle, keyed by a prefix plus the id.
 */
package dssl.client.widgets

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import androidx.collection.LongSparseArray
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.viewpager.widget.PagerAdapter
import dssl.client.extensions.setVisibility
import timber.log.Timber

/**
 * The main difference from the standard [FragmentPagerAdapter] and [FragmentStatePagerAdapter]
 * is that it allows external to the [ViewPager] entity to operate fragments through [FragmentUtils].
 *
 * Besides, it uses [setPrimaryItem] as universal `onResume` and `onPause`.
 */
abstract class UpdatableFragmentPagerAdapter(private val fragmentManager: FragmentManager) : PagerAdapter() {
    /**
     * Live fragments keyed by item id; an entry exists from instantiateItem until destroyItem.
     */
    private val fragments = LongSparseArray<Fragment>()
    /**
     * Instance state of fragments whose page was destroyed while their item still exists, applied
     * when that id is instantiated again.
     */
    private val savedStates = LongSparseArray<Fragment.SavedState?>()
    private var primaryFragment: Fragment? = null

    /**
     * Null outside an update; continueTransaction creates it lazily and commitTransaction clears
     * it.
     */
    private var currentTransaction: FragmentTransaction? = null

    fun getFragment(position: Int): Fragment? {
        val id = getItemId(position)
        // Returns null both for unknown ids and for fragments not yet attached, for example before
        // finishUpdate commits their add.
        return fragments[id]?.takeIf { it.isAdded }
    }

    /**
     * The default maps position 3 to id 3; an override lets fragments and saved states follow an
     * item when its position changes.
     */
    open fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun startUpdate(container: ViewGroup) {
        // Fragments are added into the container by its view id, so the check must pass before any
        // item is instantiated.
        if (container.id == View.NO_ID) throw IllegalStateException("ViewPager with adapter $this requires a view id")
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val id = getItemId(position)
        val fragment = fragments[id]
        if (fragment != null) {
            return fragment
        }
        val item = getItem(position).apply {
            // Applies state kept by destroyItem for this id, or null when none was kept.
            setInitialSavedState(savedStates[id])
            setVisibility(false)
        }
        fragments.put(id, item)
        continueTransaction {
            it.add(container.id, item, "f$id")
        }
        return item
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        val fragment = item as Fragment
        // Looks the fragment up by value to recover the id it was stored under.
        val index = fragments.indexOfValue(fragment)
        val id = fragments.keyAt(index)
        fragments.removeAt(index)
        // State is kept only if the fragment is attached and its item is still in the adapter;
        // otherwise any earlier state for the id is dropped.
        if (fragment.isAdded && getItemPosition(fragment) != POSITION_NONE) {
            savedStates.put(id, fragmentManager.saveFragmentInstanceState(fragment))
        } else {
            savedStates.remove(id)
        }
        continueTransaction {
            it.remove(fragment)
        }
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any?) {
        val fragment = item as Fragment? ?: return
        // A repeated call with the same fragment does nothing, so the callback fires once per
        // change.
        if (fragment !== primaryFragment) {
            val old = primaryFragment
            if (old != null) {
                old.setVisibility(false)
            }
            fragment.setVisibility(true)
            primaryFragment = fragment

            onPrimaryFragmentChanged(primaryFragment!!)
        }
    }

    /**
     * Called when new primary fragment in the view pager is set.
     */
    open fun onPrimaryFragmentChanged(fragment: Fragment) {
    }

    override fun finishUpdate(container: ViewGroup) {
        commitTransaction()
    }

    override fun isViewFromObject(view: View, item: Any): Boolean {
        return (item as Fragment).view == view
    }

    override fun saveState(): Parcelable? {
        val bundle = Bundle(fragments.size() + savedStates.size())
        for (i in 0 until fragments.size()) {
            val id = fragments.keyAt(i)
            val fragment = fragments.valueAt(i)
            // Fragments that are not attached are skipped, and instantiateItem creates them again.
            if (fragment.isAdded) {
                fragmentManager.putFragment(bundle, "$KEY_PREFIX_FRAGMENT$id", fragment)
            }
        }
        for (i in 0 until savedStates.size()) {
            val id = savedStates.keyAt(i)
            val state = savedStates.valueAt(i)
            bundle.putParcelable("$KEY_PREFIX_STATE$id", state)
        }
        return bundle
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
        if (state is Bundle) {
            state.classLoader = loader
            fragments.clear()
            savedStates.clear()
            for (key in state.keySet()) {
                if (key.startsWith(KEY_PREFIX_FRAGMENT)) {
                    // Keys look like "f#5" or "s#5", and the id is parsed back from the part after
                    // the prefix.
                    val id = key.removePrefix(KEY_PREFIX_FRAGMENT).toLong()
                    val fragment = fragmentManager.getFragment(state, key)
                    if (fragment != null) {
                        fragment.setMenuVisibility(false)
                        fragments.put(id, fragment)
                    } else {
                        Timber.w("Bad fragment at key $key")
                    }
                } else if (key.startsWith(KEY_PREFIX_STATE)) {
                    val id = key.removePrefix(KEY_PREFIX_STATE).toLong()
                    savedStates.put(id, state.getParcelable(key))
                } else {
                    // A key with neither prefix means the bundle did not come from saveState.
                    throw IllegalArgumentException("Unexpected key in state: $key")
                }
            }
        }
    }

    abstract fun getItem(position: Int): Fragment

    private fun continueTransaction(body: (FragmentTransaction) -> Unit) {
        // Reuses the open transaction so that all adds and removes within one update are committed
        // together.
        val currentTransaction = currentTransaction ?: fragmentManager.beginTransaction().let {
            currentTransaction = it
            it
        }
        body(currentTransaction)
    }

    private fun commitTransaction() {
        // Commits synchronously, even after state is saved, so fragments are attached before the
        // pager queries their views.
        currentTransaction?.commitNowAllowingStateLoss()
        currentTransaction = null
    }

    companion object {
        private const val KEY_PREFIX_FRAGMENT = "f#"
        private const val KEY_PREFIX_STATE = "s#"
    }
}
