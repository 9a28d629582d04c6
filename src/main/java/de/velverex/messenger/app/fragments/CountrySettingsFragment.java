/*
 * Edits a list of search countries and their chosen regions, received as a serializable list under
 * ARG_COUNTRIES and handed back as the activity result on back. mCountries is the working list
 * shown by CountryInfoAdapter. The region dialog and the country dialog each build their own
 * selection, which is written into mCountries only when OK is pressed; cancel drops it. Tapping a
 * row opens the region dialog for that country, and the options menu opens the country dialog.
 * Both dialogs disable OK while nothing is checked.
 */
package de.velverex.messenger.app.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.elvivio.adapter.BaseRecyclerAdapter;
import de.elvivio.adapter.BaseViewHolder;
import de.elvivio.app.BaseFragment;
import de.velverex.messenger.R;
import de.velverex.messenger.app.VelverexMessengerApp;
import de.velverex.messenger.model.CountryOption;
import de.velverex.messenger.model.SearchSettings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CountrySettingsFragment extends BaseFragment {

    /**
     * Key used both to read the incoming countries from the arguments and to return the edited
     * list in the result intent.
     */
    public static final String ARG_COUNTRIES = "ser_countries";

    private VelverexMessengerApp mApp;
    private RecyclerView mList;
    private CountryInfoAdapter mAdapter;
    private List<SearchSettings.Country> mCountries;

    public CountrySettingsFragment() {
        // Called in the constructor so the fragment's menu items are added when it is shown.
        setHasOptionsMenu(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_country_settings, container, false);

        mApp = VelverexMessengerApp.getInstance();
        // A new list, so adding or removing countries leaves the arguments' list as it was; the
        // country objects inside are still shared.
        mCountries = new ArrayList<SearchSettings.Country>((List<SearchSettings.Country>) getArguments().getSerializable(ARG_COUNTRIES));

        mList = (RecyclerView) rootView.findViewById(R.id.list_countries);
        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        mList.setItemAnimator(new DefaultItemAnimator());
        mAdapter = new CountryInfoAdapter();
        mList.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseViewHolder.OnItemClickListener<SearchSettings.Country>() {
            @Override
            public void onItemClick(BaseViewHolder<SearchSettings.Country> holder) {
                onManageRegions(holder.getItem());
            }
        });

        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        Intent data = new Intent();
        // The edited list is set with RESULT_OK on every back press, even when nothing was
        // changed.
        data.putExtra(ARG_COUNTRIES, (Serializable) mCountries);
        getActivity().setResult(Activity.RESULT_OK, data);
        return super.onBackPressed();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.country_settings, menu);
        menu.findItem(R.id.item_manage_countries).setTitle(R.string.tk_country_headline_manage);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selected item, whatever its id, opens the country dialog and is reported as
        // handled.
        onManageCountries();
        return true;
    }

    private void onManageRegions(final SearchSettings.Country country) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_AlertDialog);
        builder.setTitle(country.getCountryName());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_manage_countries, null, false);
        builder.setView(view);

        // Holds the working region selection; only the OK handler copies it into mCountries.
        final RegionSelectAdapter adapter = new RegionSelectAdapter(country);
        builder.setPositiveButton(mApp.getTranslation(R.string.tk_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Every list entry with the same country id receives the checked regions, then the
                // list redraws to show the new region text.
                for (SearchSettings.Country c : mCountries) {
                    if (c.getCountryId().equals(country.getCountryId())) {
                        c.setRegionIds(adapter.getCheckedRegions());
                    }
                }

                mAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(mApp.getTranslation(R.string.tk_button_cancel), null);

        final AlertDialog dialog = builder.create();
        // The adapter needs the dialog to reach its OK button; getButton returns null until the
        // dialog is shown, which is why the listeners check for null.
        adapter.setDialog(dialog);

        RecyclerView listView = (RecyclerView) view.findViewById(R.id.list_countries);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(adapter);

        dialog.show();
    }

    private void onManageCountries() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_AlertDialog);
        builder.setTitle(mApp.getTranslation(R.string.tk_country_headline_manage));
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_manage_countries, null, false);
        builder.setView(view);

        final CountrySelectAdapter adapter = new CountrySelectAdapter();
        builder.setPositiveButton(mApp.getTranslation(R.string.tk_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // True means checked in this dialog and false means unchecked. Countries already
                // in the list start as true; countries never touched have no entry.
                Set<Map.Entry<String, Boolean>> entries = adapter.getCheckedCountries();

                for (Map.Entry<String, Boolean> entry : entries) {
                    boolean found = false;

                    for (SearchSettings.Country country : mCountries) {
                        // Removing inside the for-each is followed at once by break, so the
                        // iterator never advances after the change and no
                        // ConcurrentModificationException is thrown.
                        if (country.getCountryId().equals(entry.getKey())) {
                            if (!entry.getValue()) {
                                mCountries.remove(country);
                            }

                            found = true;
                            break;
                        }
                    }

                    // Only add countries that are still checked
                    if (!found && entry.getValue()) {
                        // For example, with entries {A:true, B:false, C:true} and a list of [A,
                        // B], B is removed, C is added with defaults, and A keeps its regions.
                        SearchSettings.Country country = SearchSettings.createDefaultCountry(entry.getKey());
                        mCountries.add(country);
                    }
                }

                mAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(mApp.getTranslation(R.string.tk_button_cancel), null);

        final AlertDialog dialog = builder.create();
        adapter.setDialog(dialog);

        RecyclerView listView = (RecyclerView) view.findViewById(R.id.list_countries);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(adapter);

        dialog.show();
    }

    class CountryInfoAdapter extends BaseRecyclerAdapter<SearchSettings.Country> {

        public CountryInfoAdapter() {
            // dataSet is the same list object as mCountries, so dialog edits appear after
            // notifyDataSetChanged.
            dataSet = mCountries;
        }

        @Override
        public View inflateItemView(int itemViewType, ViewGroup parent) {
            return LayoutInflater.from(CountrySettingsFragment.this.getContext()).inflate(R.layout.listitem_country, parent, false);
        }

        @Override
        public void fillItemView(BaseViewHolder<SearchSettings.Country> holder) {
            SearchSettings.Country country = holder.getItem();
            TextView tvCountry = (TextView) holder.itemView.findViewById(R.id.textView_country);
            TextView tvLabel = (TextView) holder.itemView.findViewById(R.id.textView_label);

            tvCountry.setText(country.getCountryName());
            tvLabel.setText(country.getRegionsDisplayText());
        }
    }

    /**
     * Rows are all region ids offered by the country's option, and checkedSet holds the ones
     * currently chosen.
     */
    class RegionSelectAdapter extends BaseRecyclerAdapter<Integer> {

        private final SearchSettings.Country country;
        private Set<Integer> checkedSet;
        private AlertDialog dialog;

        public RegionSelectAdapter(SearchSettings.Country country) {
            this.country = country;
            dataSet = country.getOption().getRegionIds();
            checkedSet = new HashSet<Integer>();

            // Filled into a separate set, so unchecking in the dialog leaves the country unchanged
            // until OK.
            for (Integer region : country.getRegionIds()) {
                checkedSet.add(region);
            }
        }

        public void setDialog(AlertDialog dialog) {
            this.dialog = dialog;
        }

        public Collection<Integer> getCheckedRegions() {
            return checkedSet;
        }

        @Override
        public View inflateItemView(int itemViewType, ViewGroup parent) {
            return LayoutInflater.from(CountrySettingsFragment.this.getContext()).inflate(R.layout.listitem_dialog_region, parent, false);
        }

        @Override
        public void fillItemView(BaseViewHolder<Integer> holder) {
            final AppCompatCheckBox cbAll = (AppCompatCheckBox) holder.itemView.findViewById(R.id.checkBox_all);
            // Listeners are cleared before the checked state is set, so rebinding a recycled row
            // cannot fire an old listener and change the selection.
            cbAll.setOnCheckedChangeListener(null);
            cbAll.setChecked(false);
            // The "all regions" box shows only on the first row; every row also has its own region
            // box.
            cbAll.setVisibility((holder.getAdapterPosition() == 0) ? View.VISIBLE : View.GONE);
            cbAll.setText(mApp.getTranslation(R.string.tk_country_all_regions));
            // Checked when the counts match; for example, 5 offered regions with 5 checked ticks
            // the box.
            cbAll.setChecked(checkedSet.size() == dataSet.size());
            cbAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Toggling "all" replaces the selection with every region or none, then
                    // redraws every row so each region box follows.
                    checkedSet.clear();

                    if (isChecked) {
                        checkedSet.addAll(dataSet);
                    }

                    // OK stays enabled only while at least one region is checked.
                    Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                    if (btnPositive != null) {
                        btnPositive.setEnabled(!checkedSet.isEmpty());
                    }

                    notifyItemRangeChanged(0, dataSet.size());
                }
            });

            final AppCompatCheckBox cbRegion = (AppCompatCheckBox) holder.itemView.findViewById(R.id.checkBox_region);
            cbRegion.setOnCheckedChangeListener(null);
            cbRegion.setChecked(false);

            final Integer region = holder.getItem();
            cbRegion.setText(country.getRegionName(region));
            cbRegion.setChecked(checkedSet.contains(region));
            cbRegion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        checkedSet.add(region);
                    } else {
                        checkedSet.remove(region);
                    }

                    Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                    if (btnPositive != null) {
                        btnPositive.setEnabled(!checkedSet.isEmpty());
                    }

                    // Row 0 is redrawn so the "all regions" box follows single changes; for
                    // example, unchecking 1 of 5 regions clears it.
                    notifyItemChanged(0);
                }
            });
        }
    }

    /**
     * Rows are the app's country options. The map goes from country id to checked state and starts
     * with every current country set to true.
     */
    class CountrySelectAdapter extends BaseRecyclerAdapter<CountryOption> {

        private AlertDialog dialog;
        private HashMap<String, Boolean> mCheckedCountriesMap;

        public CountrySelectAdapter() {
            mCheckedCountriesMap = new HashMap<String, Boolean>();
            dataSet = mApp.getCountryOptions();

            for (SearchSettings.Country country : mCountries) {
                mCheckedCountriesMap.put(country.getCountryId(), true);
            }
        }

        public void setDialog(AlertDialog dialog) {
            this.dialog = dialog;
        }

        public Set<Map.Entry<String, Boolean>> getCheckedCountries() {
            return mCheckedCountriesMap.entrySet();
        }

        @Override
        public View inflateItemView(int itemViewType, ViewGroup parent) {
            return LayoutInflater.from(CountrySettingsFragment.this.getContext()).inflate(R.layout.listitem_dialog_country, parent, false);
        }

        /**
         * Counts only true entries, since unchecked countries stay in the map as false.
         */
        private int getNumberofCheckedCountries() {
            int num = 0;

            for (Map.Entry<String, Boolean> entry : mCheckedCountriesMap.entrySet()) {
                if (entry.getValue()) {
                    num++;
                }
            }

            return num;
        }

        @Override
        public void fillItemView(BaseViewHolder<CountryOption> holder) {
            final CountryOption option = holder.getItem();
            AppCompatCheckBox cbCountry = (AppCompatCheckBox) holder.itemView.findViewById(R.id.checkBox_country);
            cbCountry.setOnCheckedChangeListener(null);
            cbCountry.setChecked(false);

            cbCountry.setText(option.getName());

            // Show the current selection state, including changes not yet confirmed
            Boolean checked = mCheckedCountriesMap.get(option.getCountryId());
            // A missing entry means the country is neither in the list nor touched, so it shows
            // unchecked.
            cbCountry.setChecked(checked != null && checked);

            cbCountry.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking stores false rather than removing the key, so the OK handler
                    // knows to remove that country from mCountries.
                    mCheckedCountriesMap.put(option.getCountryId(), isChecked);

                    Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                    if (btnPositive != null) {
                        btnPositive.setEnabled(getNumberofCheckedCountries() > 0);
                    }
                }
            });
        }
    }
}
