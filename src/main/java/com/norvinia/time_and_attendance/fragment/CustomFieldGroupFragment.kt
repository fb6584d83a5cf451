/*
 * Lets the user pick one group option for a custom field of a punch, then records the choice and
 * returns to customFieldsListFragment. onViewCreated reads the "field_id" and "punchTag"
 * arguments, looks up the field, wraps its options as one group item, may put a "none" entry
 * first, and gives the list to both the expandable list view and an ItemFilter. The fragment is
 * that filter's callback, and onTreeNodesLoaded puts any list it reports onto the same view. The
 * search box drives the filter. A tap on an item arrives in onObjectSelected, which writes or
 * removes the value and pops the back stack.
 */
package com.norvinia.time_and_attendance.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.callbacks.ObjectCallback
import com.norvinia.time_and_attendance.callbacks.TreeNodeListCallback
import com.norvinia.time_and_attendance.data.employee.CustomField
import com.norvinia.time_and_attendance.data.employee.CustomFieldGroup
import com.norvinia.time_and_attendance.data.employee.CustomFieldFile
import com.norvinia.time_and_attendance.data.employee.CustomFieldValue
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_attendance.util.setOnSafeClickListener
import com.norvinia.time_attendance.views.tree.CustomFieldGroupItem
import com.norvinia.time_attendance.views.tree.GhExpandableListView
import com.norvinia.time_attendance.views.tree.ItemFilter
import com.norvinia.time_attendance.views.tree.TreeItem

class CustomFieldGroupFragment : Fragment(), TreeNodeListCallback, ObjectCallback {

    /**
     * Created only when a matching custom field is found; every filter call uses ?. so search does
     * nothing for an unknown field id.
     */
    private var treeAdapter: ItemFilter? = null
    private var customField: CustomField? = null
    /**
     * A missing "punchTag" argument becomes an empty string, so the !! uses in onViewCreated and
     * onObjectSelected see a non-null value.
     */
    private var punchTag: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_custom_field_group, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val customFieldId: String? = arguments?.getString("field_id") ?: ""
        punchTag = arguments?.getString("punchTag") ?: ""

        // If found the correct custom field, show the group data list
        customField = customFieldId?.let { GhModelEmployee.getCustomFieldById(it, punchTag!!) }
        // The field's options must be a CustomFieldGroup; the cast throws ClassCastException for
        // any other type.
        customField?.let { field ->
            val groupData = mutableListOf(
                (field.options as CustomFieldGroup)
            )
            // Sorted by name with GroupNameComparator; with the single root group built above, the
            // sort leaves that one item as it is.
            val groupDataList = groupData.map { CustomFieldGroupItem(it) }
                .sortedWith(GroupNameComparator<CustomFieldGroupItem>()).toMutableList()
            // Unless is_required equals 2, a "none" entry goes first, with an empty id and no
            // children, so the user can clear the value; onObjectSelected recognises it only by
            // its name.
            if (field.is_required != 2) {
                groupDataList.add(
                    0, CustomFieldGroupItem(
                        CustomFieldGroup(
                            "",
                            getString(R.string.none),
                            true,
                            mutableListOf()
                        )
                    )
                )
            }
            // Adapter used to filter the group list
            treeAdapter = ItemFilter(groupDataList, this)

            requireView().findViewById<GhExpandableListView>(R.id.custom_field_group_list)
                .setData(groupDataList)
            requireView().findViewById<GhExpandableListView>(R.id.custom_field_group_list)
                .setItemSelectedListener(this)
            // An empty query is applied once at start-up so the filter begins from the full list.
            treeAdapter?.filter("")
        }

        val searchView = requireView().findViewById<SearchView>(R.id.search_custom_fields)
        // Tapping the collapsed search view expands it for typing.
        searchView.setOnSafeClickListener {
            searchView.isIconified = false
        }
        requireView().findViewById<SearchView>(R.id.search_custom_fields)
            .setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(s: String?): Boolean {
                    treeAdapter?.filter(s)
                    AppUtils.hideKeyboard(view)
                    return true
                }

                // Only clearing the text refilters here (back to the full list); other typed text
                // takes effect on submit.
                override fun onQueryTextChange(s: String?): Boolean {
                    if (s != null && s.isEmpty()) {
                        treeAdapter?.filter("")
                    }
                    return true
                }
            })

        // Overriding the toolbar title with given title
        activity?.findViewById<Toolbar>(R.id.toolbar)?.let { toolbar ->
            toolbar.findViewById<TextView>(R.id.toolbar_title)?.text =
                getString(R.string.please_select)
        }

        AppUtils.logClickEvent(
            getString(R.string.category_ui),
            getString(R.string.oncreateview),
            getString(R.string.customfieldgroupfragment),
            0
        )
    }


    /**
     * Casts both sides to CustomFieldGroupItem, so any other T throws; compareValues orders null
     * names before non-null ones.
     */
    class GroupNameComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T) = compareValues((a as CustomFieldGroupItem).getName(), (b as CustomFieldGroupItem).getName())
    }


    /**
     * The change goes into the map returned for punchTag, keyed by field_id. After that, the back
     * stack is popped even when no custom field was found.
     */
    override fun onObjectSelected(item: Any) {
        val customFieldGroup = item as CustomFieldGroup
        customField?.let { field ->
            val resolvedFieldValues =
                GhModelEmployee.getCurrentCustomFieldValuesMapByPunchType(punchTag!!)
            // The none entry is matched by its display string, so any real group with that same
            // name also removes the value.
            if (customFieldGroup.group_name.compareTo(getString(R.string.none)) == 0) {
                resolvedFieldValues.remove(field.field_id!!)
            } else {
                // The stored value is the path of the matching CustomFieldValue if one exists,
                // else the group name; its id is then looked up by that value and must be non-null
                // for id!! to pass.
                val customFieldValue = GhModelEmployee.getCustomFieldValueById(customFieldGroup.group_id)
                val groupValue = customFieldValue?.path ?: customFieldGroup.group_name
                val id = GhModelEmployee.getCustomFieldValueIdByValue(groupValue)
                val newCustomFieldValue = CustomFieldValue(
                    field.field_id!!,
                    field.field_type!!,
                    field.field_name!!,
                    groupValue,
                    id!!,
                    field.is_required!!,
                    field.day_level!!,
                    (field.files as? MutableList<CustomFieldFile>) ?: mutableListOf()
                )
                resolvedFieldValues[field.field_id!!] = newCustomFieldValue
            }
        }
        // Passing false keeps customFieldsListFragment on the stack and pops only what is above
        // it.
        findNavController().popBackStack(
            R.id.customFieldsListFragment,
            false
        )
    }

    override fun onTreeNodesLoaded(items: List<TreeItem>) {
        requireView().findViewById<GhExpandableListView>(R.id.custom_field_group_list)
            .setData(items)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
