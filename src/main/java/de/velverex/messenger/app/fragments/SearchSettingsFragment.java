/*
 * Lets the user edit search preferences: height and age ranges on two range bars, plus smoker,
 * children, income, education and country choices through dialogs and a child screen. The settings
 * object is fetched from the server after the view exists, pushed into the range bars, and then
 * changed in place by the controls. Nothing is sent to the server until back is pressed; the whole
 * object is then saved and the activity finishes on success. The range bar listeners and the click
 * handler store nothing while the settings are still null. Income and education can be edited only
 * by premium members; others get a premium offer instead.
 */
package de.velverex.messenger.app.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;

import de.elvivio.app.BaseFragment;
import de.elvivio.app.FragmentUtil;
import de.elvivio.http.APIResultHandler;
import de.elvivio.http.HttpResult;
import de.elvivio.task.SafeRunnable;
import de.velverex.messenger.R;
import de.velverex.messenger.api.ApiCalls;
import de.velverex.messenger.app.PSMFragmentContainerActivity;
import de.velverex.messenger.app.VelverexMessengerApp;
import de.velverex.messenger.model.SearchSettings;
import de.velverex.messenger.ui.PremiumDialogBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the click listener for the smoker, kids and countries rows and for the
 * premium-dependent rows or buttons, so one onClick switch on the view id handles them all.
 */
public class SearchSettingsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The settings being edited. Null until the load in update() succeeds, then replaced by the
     * server's copy after a successful save; the range bars, dialogs and country result all write
     * into this one object.
     */
    private SearchSettings mSettings;

    /**
     * Pins are read by index, not by value; the listeners below turn indices into stored heights
     * and ages with fixed formulas.
     */
    private RangeBar mRangeBarSize;
    private RangeBar mRangeBarAge;
    private TextView mTextViewRangeSize;
    private TextView mTextViewRangeAge;
    private TextView mTextViewSize;
    private TextView mTextViewAge;
    private TextView mTextViewSmoker;
    private TextView mTextViewKids;
    private TextView mTextViewIncome;
    /**
     * Shown in place of a clickable income row for non-premium members, and wired to the premium
     * offer in onViewCreated.
     */
    private Button mButtonIncomePremium;
    private TextView mTextViewEducation;
    private Button mButtonEducationPremium;
    private TextView mTextViewCountries;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_search_settings, container, false);

        VelverexMessengerApp app = VelverexMessengerApp.getInstance();

        mRangeBarSize = rootView.findViewById(R.id.rangebar_size);
        mRangeBarAge = rootView.findViewById(R.id.rangebar_age);

        mTextViewRangeSize = rootView.findViewById(R.id.textView_sizeRange);
        mTextViewRangeAge = rootView.findViewById(R.id.textView_ageRange);

        mTextViewSize = rootView.findViewById(R.id.textView_size);
        mTextViewAge = rootView.findViewById(R.id.textView_age);
        mTextViewSmoker = rootView.findViewById(R.id.textView_smoker);
        mTextViewKids = rootView.findViewById(R.id.textView_kids);
        mTextViewIncome = rootView.findViewById(R.id.textView_income);
        mButtonIncomePremium = rootView.findViewById(R.id.button_income_premium);
        mTextViewEducation = rootView.findViewById(R.id.textView_education);
        mButtonEducationPremium = rootView.findViewById(R.id.button_education_premium);
        mTextViewCountries = rootView.findViewById(R.id.textView_countries);

        /**
         * translation resources
         */
        mTextViewSize.setText(app.getTranslation(R.string.tk_searchsettings_headline_height));
        mTextViewAge.setText(app.getTranslation(R.string.tk_searchsettings_headline_age));
        mTextViewSmoker.setText(app.getTranslation(R.string.tk_searchsettings_headline_smoker));
        mTextViewKids.setText(app.getTranslation(R.string.tk_searchsettings_headline_children));
        mTextViewIncome.setText(app.getTranslation(R.string.tk_searchsettings_headline_income));
        mTextViewEducation.setText(app.getTranslation(R.string.tk_searchsettings_headline_education));
        mButtonEducationPremium.setText(app.getTranslation(R.string.tk_premium_banner));
        mButtonIncomePremium.setText(app.getTranslation(R.string.tk_premium_banner));

        /**
         * Education and Income are only available to premium members
         */
        if (app.isPremiumMember()) {
            // Premium members get normal icons and black text, and the premium buttons are hidden;
            // onViewCreated makes these rows clickable under the same check.
            mTextViewEducation.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_settings_education, 0, 0, 0);
            mTextViewEducation.setTextColor(getResources().getColor(R.color.velverex_text_black));
            mButtonEducationPremium.setVisibility(View.GONE);
            mTextViewIncome.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_settings_income, 0, 0, 0);
            mTextViewIncome.setTextColor(getResources().getColor(R.color.velverex_text_black));
            mButtonIncomePremium.setVisibility(View.GONE);
        } else {
            // Non-premium members see disabled icons and gray text, and the premium buttons are
            // shown; only those buttons get click listeners, so tapping the rows does nothing.
            mTextViewEducation.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_settings_education_disabled, 0, 0, 0);
            mTextViewEducation.setTextColor(getResources().getColor(R.color.velverex_text_light_gray));
            mButtonEducationPremium.setVisibility(View.VISIBLE);
            mTextViewIncome.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_settings_income_disabled, 0, 0, 0);
            mTextViewIncome.setTextColor(getResources().getColor(R.color.velverex_text_light_gray));
            mButtonIncomePremium.setVisibility(View.VISIBLE);
        }

        /**
         * Country/Region
         */
        mTextViewCountries.setText(app.getTranslation(R.string.tk_searchsettings_headline_country_region));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Wires the range bar listeners and pin formatters and the row click listeners, then
        // starts loading the settings last, once every listener is in place.
        super.onViewCreated(view, savedInstanceState);

        final VelverexMessengerApp app = VelverexMessengerApp.getInstance();

        // Clamps pin indices into the valid range, writes a readable summary into the size label,
        // and converts the indices to heights stored in the settings.
        mRangeBarSize.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            // Set while this listener moves the pins itself, so that any callback caused by that
            // move is ignored instead of clamping again.
            private boolean mExitRecursion = false;
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                boolean doBugFix = false;
                if (!mExitRecursion) {
                    // A left index below zero is pulled back to zero, the lowest pin.
                    if (leftPinIndex < 0) {
                        doBugFix = true;
                        leftPinIndex = 0;
                    }
                    // The top index is (BODY_HEIGHT_MAX - BODY_HEIGHT_MIN) / 2 + 2; with a minimum
                    // of 140 and a maximum of 200 it would be 32, and anything above that is
                    // clamped to it.
                    if (rightPinIndex > (SearchSettings.BODY_HEIGHT_MAX - SearchSettings.BODY_HEIGHT_MIN) / 2 + 2) {
                        doBugFix = true;
                        rightPinIndex = (SearchSettings.BODY_HEIGHT_MAX - SearchSettings.BODY_HEIGHT_MIN) / 2 + 2;
                    }
                    // Moves the pins to the clamped indices with the guard set; any exception from
                    // the bar is swallowed, and the label and settings below still use the clamped
                    // indices.
                    if (doBugFix) {
                        mExitRecursion = true;
                        try {
                            rangeBar.setRangePinsByIndices(leftPinIndex, rightPinIndex);
                        } catch (Exception e) { }
                        mExitRecursion = false;
                    }
                    // Left pin at 0 and right pin at the top index means no limit either way; if
                    // only one end is at its extreme, the label reads "to" or "from" using the
                    // other pin's value; otherwise both values are shown.
                    if (0 == leftPinIndex && rightPinIndex == (SearchSettings.BODY_HEIGHT_MAX - SearchSettings.BODY_HEIGHT_MIN) / 2 + 2) {
                        mTextViewRangeSize.setText(app.getTranslation(R.string.tk_searchsettings_headline_every));
                    } else if (0 == leftPinIndex) {
                        mTextViewRangeSize.setText(app.getTranslation(R.string.tk_searchsettings_headline_height_to) + " " + rightPinValue + " " + app.getTranslation(R.string.tk_searchsettings_headline_height_unit));
                    } else if (rightPinIndex == (SearchSettings.BODY_HEIGHT_MAX - SearchSettings.BODY_HEIGHT_MIN) / 2 + 2) {
                        mTextViewRangeSize.setText(app.getTranslation(R.string.tk_searchsettings_headline_height_from) + " " + leftPinValue + " " + app.getTranslation(R.string.tk_searchsettings_headline_height_unit));
                    } else {
                        mTextViewRangeSize.setText(leftPinValue + " - " + rightPinValue + " " + app.getTranslation(R.string.tk_searchsettings_headline_height_unit));
                    }
                    // Settings are only written once loaded; before that the label still updates
                    // but the pin positions are not stored.
                    if (mSettings != null) {
                        // Each index step is 2 units and index 1 maps to BODY_HEIGHT_MIN; with a
                        // minimum of 140, index 0 gives 138, index 1 gives 140 and index 32 gives
                        // 202, so both extremes lie outside the minimum-to-maximum range.
                        Integer lower = leftPinIndex * 2 + SearchSettings.BODY_HEIGHT_MIN - 2;
                        Integer upper = rightPinIndex * 2 + SearchSettings.BODY_HEIGHT_MIN - 2;
                        mSettings.setMinBodyHeight(lower);
                        mSettings.setMaxBodyHeight(upper);
                    }
                }
            }
        });

        // Pin labels show the "no matter" text for any value that fails isValidBodyHeight, and the
        // number itself otherwise.
        mRangeBarSize.setPinTextFormatter(new RangeBar.PinTextFormatter() {
            @Override
            public String getText(String value) {
                Integer i = Integer.valueOf(value);
                if (!SearchSettings.isValidBodyHeight(i)) {
                    return app.getTranslation(R.string.tk_searchsettings_headline_nomatter);
                }
                return value;
            }
        });

        // Same clamping, guard and label pattern as the size bar, but one index step is one year
        // and there is no "every" label.
        mRangeBarAge.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            private boolean mExitRecursion = false;
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                boolean doBugFix = false;
                if (!mExitRecursion) {
                    if (leftPinIndex < 0) {
                        doBugFix = true;
                        leftPinIndex = 0;
                    }
                    // The top index is AGE_MAX - AGE_MIN + 1; with ages 18 to 99 it would be 82.
                    if (rightPinIndex > SearchSettings.AGE_MAX - SearchSettings.AGE_MIN + 1) {
                        doBugFix = true;
                        rightPinIndex = SearchSettings.AGE_MAX - SearchSettings.AGE_MIN + 1;
                    }
                    if (doBugFix) {
                        mExitRecursion = true;
                        try {
                            rangeBar.setRangePinsByIndices(leftPinIndex, rightPinIndex);
                        } catch (Exception e) { }
                        mExitRecursion = false;
                    }
                    // The top-index case is checked first, so when the left pin is at 0 and the
                    // right pin is at the top index the label still reads "from" with the left
                    // value.
                    if (rightPinIndex == SearchSettings.AGE_MAX - SearchSettings.AGE_MIN + 1) {
                        mTextViewRangeAge.setText(app.getTranslation(R.string.tk_searchsettings_headline_age_from) + " " + leftPinValue + " " + app.getTranslation(R.string.tk_searchsettings_headline_years));
                    } else if (leftPinIndex == 0) {
                        mTextViewRangeAge.setText(app.getTranslation(R.string.tk_searchsettings_headline_age_to) + " " + rightPinValue + " " + app.getTranslation(R.string.tk_searchsettings_headline_years));
                    } else {
                        mTextViewRangeAge.setText(leftPinValue + " - " + rightPinValue + " " + app.getTranslation(R.string.tk_searchsettings_headline_years));
                    }
                    if (mSettings != null) {
                        // Index 0 maps to AGE_MIN and the top index to AGE_MAX + 1; with ages 18
                        // to 99, indices 0, 5 and 82 give 18, 23 and 100.
                        Integer lower = SearchSettings.AGE_MIN + leftPinIndex;
                        Integer upper = SearchSettings.AGE_MIN + rightPinIndex;
                        mSettings.setMinAge(lower);
                        mSettings.setMaxAge(upper);
                    }
                }
            }
        });

        // Pin labels show the "no matter" text for any value that fails isValidAge.
        mRangeBarAge.setPinTextFormatter(new RangeBar.PinTextFormatter() {
            @Override
            public String getText(String value) {
                Integer i = Integer.valueOf(value);
                if (!SearchSettings.isValidAge(i)) {
                    return app.getTranslation(R.string.tk_searchsettings_headline_nomatter);
                }
                return value;
            }
        });

        // These three rows are clickable for every user; their dialogs open only after the
        // settings have loaded.
        mTextViewSmoker.setOnClickListener(this);
        mTextViewKids.setOnClickListener(this);
        mTextViewCountries.setOnClickListener(this);

        // Must match the premium branch in onCreateView: premium members click the rows
        // themselves, others only the premium buttons.
        if (app.isPremiumMember()) {
            mTextViewEducation.setOnClickListener(this);
            mTextViewIncome.setOnClickListener(this);
        } else {
            mButtonEducationPremium.setOnClickListener(this);
            mButtonIncomePremium.setOnClickListener(this);
        }

        // Started only after every listener above is attached.
        update();
    }

    /**
     * Saves the edited settings to the server and keeps the screen open until the save finishes,
     * so the user decides what happens if it fails.
     */
    @Override
    public boolean onBackPressed() {
        final ApiCalls calls = new ApiCalls();
        calls.setSearchSettings(new APIResultHandler<SearchSettings>() {
            @Override
            public void done(int statusCode, SearchSettings settings, Throwable error) {
                VelverexMessengerApp app = VelverexMessengerApp.getInstance();

                // A save counts as successful only with an OK status and a non-null body; the
                // server's copy replaces the local one before the activity closes.
                if (HttpResult.isStatusOK(statusCode) && settings != null) {
                    mSettings = settings;
                    getActivity().finish();
                } else {
                    // On failure the user can leave without saving, retry, or cancel the dialog,
                    // which also leaves.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_AlertDialog);
                    builder.setMessage(app.getTranslation(R.string.tk_searchsettings_save_error));

                    /**
                     * negative button
                     * will finish activity, losing all changes
                     */
                    builder.setNegativeButton(app.getTranslation(R.string.tk_searchsettings_save_error_exit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    });

                    /**
                     * positive button
                     * will retry and then close if succeeded
                     */
                    builder.setPositiveButton(app.getTranslation(R.string.tk_searchsettings_save_error_retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry runs the whole save again with the same settings object, so
                            // failures can repeat until the save succeeds or the user exits.
                            onBackPressed();
                        }
                    });

                    /**
                     * cancel will exit without saving, same as the negative button
                     */
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            getActivity().finish();
                        }
                    });

                    builder.create().show();
                }
            }
        }, mSettings);
        // Always returns true so the back press is consumed at once; the activity finishes only
        // from the save callback or the error dialog.
        return true;
    }

    /**
     * Requests the current settings from the server; on success they are applied through
     * onSettingsChanged, on failure a dialog closes the activity.
     */
    private void update() {
        VelverexMessengerApp.getInstance().getCountryOptions();

        ApiCalls calls = new ApiCalls();
        calls.getSearchSettings(new APIResultHandler<SearchSettings>() {
            @Override
            public void done(int statusCode, SearchSettings settings, Throwable error) {
                VelverexMessengerApp app = VelverexMessengerApp.getInstance();

                // An OK status with a null body is treated as a failure.
                if (HttpResult.isStatusOK(statusCode) && settings != null) {
                    onSettingsChanged(settings);
                } else {
                    // Both the OK button and cancelling finish the activity, so the screen is
                    // never left open without loaded settings.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_AlertDialog);
                    builder.setMessage(app.getTranslation(R.string.tk_generic_loading_error));
                    builder.setPositiveButton(app.getTranslation(R.string.tk_button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            getActivity().finish();
                        }
                    });
                    builder.create().show();
                }
            }
        });
    }

    /**
     * Stores the loaded settings and moves both bars' pins by value, so the stored heights and
     * ages must be values the bars can show.
     */
    private void onSettingsChanged(SearchSettings settings) {
        mSettings = settings;
        int minSize = settings.getMinBodyHeight();
        int maxSize = settings.getMaxBodyHeight();
        mRangeBarSize.setRangePinsByValue(minSize, maxSize);
        int minAge = settings.getMinAge();
        int maxAge = settings.getMaxAge();
        mRangeBarAge.setRangePinsByValue(minAge, maxAge);
    }

    @Override
    public void onClick(View v) {
        // Every click is ignored until the settings have loaded, because every branch reads or
        // writes mSettings.
        if (mSettings != null) {
            final VelverexMessengerApp app = VelverexMessengerApp.getInstance();
            switch (v.getId()) {
                // Multi-select dialog: checkbox i stands for Smoker.values()[i], and OK replaces
                // the stored list with the checked entries in enum order.
                case R.id.textView_smoker: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_AlertDialog);
                    builder.setTitle(app.getTranslation(R.string.tk_searchsettings_headline_smoker));

                    View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_searchsettings_smoker, null, false);
                    builder.setView(view);
                    // The dialog layout's root must be a ViewGroup whose direct children are all
                    // CheckBoxes, one for each Smoker constant in declaration order.
                    final ViewGroup grp = (ViewGroup) view;
                    builder.setPositiveButton(app.getTranslation(R.string.tk_button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Collects checked boxes by position, so the child order decides which
                            // constant each box means.
                            List<SearchSettings.Smoker> list = new ArrayList<>();
                            for (int i = 0; i < grp.getChildCount(); i++) {
                                if (((CheckBox) grp.getChildAt(i)).isChecked()) {
                                    list.add(SearchSettings.Smoker.values()[i]);
                                }
                            }

                            mSettings.setSmoking(list);

                            dialog.dismiss();
                        }
                    });
                    // A null listener means Cancel only closes the dialog, leaving the stored list
                    // unchanged.
                    builder.setNegativeButton(app.getTranslation(R.string.tk_button_cancel), null);
                    final AlertDialog dialog = builder.create();

                    /**
                     * listener to disable OK button when nothing is selected
                     */
                    for (int i = 0; i < grp.getChildCount(); i++) {
                        // Each box's text comes from its matching constant's toString(), which
                        // replaces any text the layout gives it.
                        CheckBox box = (CheckBox) grp.getChildAt(i);
                        box.setText(SearchSettings.Smoker.values()[i].toString());
                        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Recounts all boxes on each change, so OK stays disabled exactly
                                // while no box is checked.
                                int numChecked = 0;
                                for (int i = 0; i < grp.getChildCount(); i++) {
                                    if (((CheckBox) grp.getChildAt(i)).isChecked()) {
                                        numChecked += 1;
                                    }
                                }
                                // getButton gives null until the dialog is shown. The setChecked
                                // calls made before dialog.show() therefore do not change the
                                // button state; it is set once after show.
                                Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                if (btnPositive != null) {
                                    btnPositive.setEnabled(numChecked > 0);
                                }
                            }
                        });
                    }

                    /**
                     * check all items selected by current settings
                     */
                    for (SearchSettings.Smoker s : mSettings.getSmoking()) {
                        // Null entries in the stored list are skipped; every other entry checks
                        // the box at its ordinal.
                        if (s != null) {
                            ((CheckBox) grp.getChildAt(s.ordinal())).setChecked(true);
                        }
                    }

                    /**
                     * show dialog
                     */
                    dialog.show();
                    // After show() the button exists, so its state is set once from the stored
                    // list: an empty list leaves OK disabled until a box is checked.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!mSettings.getSmoking().isEmpty());
                    break;
                }
                // Single-choice dialog with no buttons: tapping a radio button stores the choice
                // and closes the dialog shortly after.
                case R.id.textView_kids: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_AlertDialog);
                    builder.setTitle(app.getTranslation(R.string.tk_searchsettings_headline_children));

                    View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_searchsettings_kids, null, false);
                    builder.setView(view);
                    final AlertDialog dialog = builder.create();
                    // The dialog is shown first; the radio group is filled in afterwards from the
                    // inflated view held here.
                    dialog.show();

                    /**
                     * setup listener for selection
                     */
                    RadioGroup group = view.findViewById(R.id.radioGroup);

                    /**
                     * translate radio buttons
                     */
                    for (int i = 0; i < group.getChildCount(); i++) {
                        ((RadioButton) group.getChildAt(i)).setText(SearchSettings.Children.values()[i].toString());
                    }

                    /**
                     * set selected radio to current selected
                     */
                    int selectedIndex = mSettings.getChildren().ordinal();
                    ((RadioButton) group.getChildAt(selectedIndex)).setChecked(true);

                    /**
                     * register for change
                     */
                    group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        // The change listener is added only after the current value is checked, so
                        // that first check neither stores a value nor closes the dialog.
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            final RadioButton rb = group.findViewById(checkedId);
                            // The checked button's position in the group picks the Children
                            // constant, so the radio order must follow the enum order.
                            int index = group.indexOfChild(rb);
                            mSettings.setChildren(SearchSettings.Children.values()[index]);

                            /**
                             * close dialog with a slight delay
                             */
                            new Handler().postDelayed(new SafeRunnable() {
                                @Override
                                public void safeRun() {
                                    // Runs 250 ms after the pick through a Handler, so the new
                                    // selection stays visible briefly before the dialog closes.
                                    dialog.dismiss();
                                }
                            }, 250);
                        }
                    });
                    break;
                }
                // Same single-choice pattern as the children dialog, for income; reached only by
                // premium members, since only they get a listener on this row.
                case R.id.textView_income: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_AlertDialog);
                    builder.setTitle(app.getTranslation(R.string.tk_searchsettings_headline_income));

                    View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_searchsettings_income, null, false);
                    builder.setView(view);
                    final AlertDialog dialog = builder.create();
                    dialog.show();

                    /**
                     * setup listener for selection
                     */
                    RadioGroup group = view.findViewById(R.id.radioGroup);

                    /**
                     * translate radio buttons
                     */
                    for (int i = 0; i < group.getChildCount(); i++) {
                        ((RadioButton) group.getChildAt(i)).setText(SearchSettings.Income.values()[i].toString());
                    }

                    /**
                     * set selected radio to current selected
                     */
                    int selectedIndex = mSettings.getIncome().ordinal();
                    ((RadioButton) group.getChildAt(selectedIndex)).setChecked(true);

                    /**
                     * register for change
                     */
                    group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            final RadioButton rb = group.findViewById(checkedId);
                            int index = group.indexOfChild(rb);
                            // The radio position maps straight onto Income.values(), so the layout
                            // order must follow the enum order.
                            mSettings.setIncome(SearchSettings.Income.values()[index]);

                            /**
                             * close dialog with a slight delay
                             */
                            new Handler().postDelayed(new SafeRunnable() {
                                @Override
                                public void safeRun() {
                                    dialog.dismiss();
                                }
                            }, 250);
                        }
                    });

                    break;
                }
                // Both premium buttons open the same premium dialog, tagged "fromCriteria".
                case R.id.button_income_premium:
                case R.id.button_education_premium: {
                    PremiumDialogBuilder dialogBuilder = new PremiumDialogBuilder(getContext(), "fromCriteria", null);

                    Dialog dialog = dialogBuilder.create();
                    dialog.show();
                    break;
                }
                // Same single-choice pattern again, for education; also reached only by premium
                // members.
                case R.id.textView_education: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_AlertDialog);
                    builder.setTitle(app.getTranslation(R.string.tk_searchsettings_headline_education));

                    View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_searchsettings_education, null, false);
                    builder.setView(view);
                    final AlertDialog dialog = builder.create();
                    dialog.show();

                    /**
                     * setup listener for selection
                     */
                    RadioGroup group = view.findViewById(R.id.radioGroup);

                    /**
                     * translate radio buttons
                     */
                    for (int i = 0; i < group.getChildCount(); i++) {
                        ((RadioButton) group.getChildAt(i)).setText(SearchSettings.Education.values()[i].toString());
                    }

                    /**
                     * set selected radio to current selected
                     */
                    int selectedIndex = mSettings.getEducation().ordinal();
                    ((RadioButton) group.getChildAt(selectedIndex)).setChecked(true);

                    /**
                     * register for change
                     */
                    group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            final RadioButton rb = group.findViewById(checkedId);
                            int index = group.indexOfChild(rb);
                            // The radio position maps straight onto Education.values().
                            mSettings.setEducation(SearchSettings.Education.values()[index]);

                            /**
                             * close dialog with a slight delay
                             */
                            new Handler().postDelayed(new SafeRunnable() {
                                @Override
                                public void safeRun() {
                                    dialog.dismiss();
                                }
                            }, 250);
                        }
                    });
                    break;
                }
                // Opens the country screen in its own activity, passing the row's title and the
                // current country list, and takes the edited list back in onActivityResult.
                case R.id.textView_countries: {
                    Bundle args = new Bundle();
                    // The title is the row's own text, the translated country/region headline set
                    // in onCreateView.
                    args.putString("string_title", ((TextView) v).getText().toString());
                    // The cast requires the stored list object to be Serializable, or a
                    // ClassCastException is thrown here.
                    args.putSerializable("ser_countries", (Serializable) mSettings.getCountries());
                    // Request code 0; the result comes back under the same "ser_countries" key.
                    new FragmentUtil(getContext(), R.anim.slide_in_right, R.anim.slide_out_left).startFragmentAsActivityForResult(this, CountrySettingsFragment.class, PSMFragmentContainerActivity.class, 0, args);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Reads the list returned under "ser_countries" and replaces the whole stored country list
     * with it, without checking the request or result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        List<SearchSettings.Country> countries = (List<SearchSettings.Country>) data.getSerializableExtra("ser_countries");
        mSettings.setCountries(countries);
    }
}
