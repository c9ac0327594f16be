/*
 * Builds one page of a flatrate booking pager: the name, feature list and up to three ticket rows
 * for a single Flatrate, styled by whether it is booked. Data comes in through getNewInstance, is
 * read once in onCreateView to fill and wire the inflated layout, and is then reused by the click
 * handlers. Row expansion is kept in mExpanded and pushed onto the views by toggleExpand and
 * applyCurrentExpandStates, which need the fragment's view to exist. Booking taps start
 * FlatrateBookingDetailsActivity, and the Basic promo tile opens a phone number dialog whose
 * dismissal opens the manage screen.
 */
package de.seltato.meinchatportal.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import de.seltato.meinchatportal.ABaseActivity;
import de.seltato.meinchatportal.FlatrateBookingDetailsActivity;
import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.interfaces.IAccountSettings;
import de.seltato.meinchatportal.json.PaymentPackage;
import de.seltato.meinchatportal.models.Flatrate;
import de.seltato.meinchatportal.views.synced_scrollviews.ScrollManager;
import de.seltato.meinchatportal.views.synced_scrollviews.SyncedScrollView;

/**
 * Page fragment showing one flatrate and its booking options
 */
public class FlatrateBookPageFragment extends Fragment implements IAccountSettings {

    /**
     * Log tag taken from the class's simple name.
     */
    private static final String TAG = FlatrateBookPageFragment.class.getSimpleName();
    /**
     * Expansion flags by row: index 0 is the feature list and indexes 1 to 3 are the ticket rows,
     * so the array needs exactly four slots.
     */
    private boolean[] mExpanded = new boolean[4];

    /**
     * These fields are set only by getNewInstance and are not stored in the fragment's arguments,
     * so a fragment built by the no-argument constructor has them null or false.
     */
    private Flatrate mFlatrate;
    private View.OnClickListener mExpandClickListener;
    private ScrollManager mScrollManager;

    /**
     * Flatrate type the user currently has, compared by enum ordinal with this page's type to pick
     * the booking button label.
     */
    private PaymentPackage.FlatrateType mActiveFlatrate;
    /**
     * When true and the Basic flatrate is booked, row 2 becomes a promo tile that asks for a
     * mobile number.
     */
    private boolean mDummyMSISDNInUse;

    /**
     * Factory that copies its arguments straight into fields; scrollManager and
     * expandClickListener may be null, since onCreateView checks the first and setOnClickListener
     * accepts null for the second.
     */
    public static FlatrateBookPageFragment getNewInstance(ScrollManager scrollManager, Flatrate flatrate, PaymentPackage.FlatrateType activeFlatrate, boolean dummyMSISDNInUse, View.OnClickListener expandClickListener) {
        FlatrateBookPageFragment fragment = new FlatrateBookPageFragment();
        fragment.mScrollManager = scrollManager;
        fragment.mFlatrate = flatrate;
        fragment.mExpandClickListener = expandClickListener;
        fragment.mActiveFlatrate = activeFlatrate;
        fragment.mDummyMSISDNInUse = dummyMSISDNInUse;
        return fragment;
    }

    /**
     * Inflates the page and fills it from mFlatrate in a fixed order: scroll sync, header,
     * features, rows 1 to 3, manage link, then click handlers. With mFlatrate null, only the bare
     * layout is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Debug log of view creation.
        Log.d(TAG, "onCreateView called");
        // Inflates without attaching, because the pager adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.flatrate_book_page, container, false);

        // Registers the main scroll view with the shared ScrollManager; the layout's scrollv_main
        // must be a SyncedScrollView or the cast throws.
        if (mScrollManager != null)
            mScrollManager.addScrollClient((SyncedScrollView) view.findViewById(R.id.scrollv_main));

        // Basic gets a plain name, while every other type also shows the flatrate's icon to the
        // right of the name.
        if (mFlatrate != null) {
            if (mFlatrate.getFlatrateType() == PaymentPackage.FlatrateType.Basic) {
                ((TextView) view.findViewById(R.id.txtv_flatrate_name)).setText("BASIC");
            } else {
                ((TextView) view.findViewById(R.id.txtv_flatrate_name)).setText("FLAT");
                ((TextView) view.findViewById(R.id.txtv_flatrate_name)).setCompoundDrawablesWithIntrinsicBounds(0, 0, mFlatrate.getIconResId(), 0);
            }

            // Header cell background shows booked or inactive styling; the same booked/inactive
            // choice is repeated for each middle section below.
            view.findViewById(R.id.relv_first_cell).setBackgroundResource(mFlatrate.isBooked() ? R.drawable.flat_entry_first_booked : R.drawable.flat_entry_first_inactive);
            // Feature HTML is loaded twice, as a collapsed and an expanded variant, with the
            // assets folder as base URL so relative asset references in the HTML resolve. If the
            // HTML is empty, both web views keep their layout defaults.
            if (!TextUtils.isEmpty(mFlatrate.getFeaturesHTML())) {
                ((WebView) view.findViewById(R.id.webv_flat_features_collapsed)).loadDataWithBaseURL("file:///android_asset/", mFlatrate.getFeaturesHTMLWithAssets(false), "text/html", "utf-8", null);
                ((WebView) view.findViewById(R.id.webv_flat_features_expanded)).loadDataWithBaseURL("file:///android_asset/", mFlatrate.getFeaturesHTMLWithAssets(true), "text/html", "utf-8", null);
                // Feature section background follows the booked state, like the header.
                view.findViewById(R.id.relv_flat_features).setBackgroundResource(mFlatrate.isBooked() ? R.drawable.flat_entry_middle_booked : R.drawable.flat_entry_middle_inactive);
            }

            // Ticket rows, manage link and all click handlers are set up only when the flatrate
            // has a payment package list; without it the page shows just the name and features.
            if (mFlatrate.getPaymentPackages() != null) {
                // Row 1 background is set before the type branch, so it also applies to the Basic
                // row built by setupRow1BasicFlat.
                view.findViewById(R.id.relv_row_1).setBackgroundResource(mFlatrate.isBooked() ? R.drawable.flat_entry_middle_booked : R.drawable.flat_entry_middle_inactive);
                // Basic uses its own row 1 layout; other types fill row 1 from the one-month
                // package.
                if (mFlatrate.getFlatrateType().equals(PaymentPackage.FlatrateType.Basic))
                    setupRow1BasicFlat(view);
                else {

                    // Row 1 stays visible only if a one-month package exists and is marked
                    // visible; otherwise the whole row is hidden.
                    PaymentPackage currentPaymentPackage = mFlatrate.getPaymentPackageByType(PaymentPackage.TicketType.ONE_MONTH);
                    if (currentPaymentPackage != null && currentPaymentPackage.isVisible()) {
                        // A package with booking disabled keeps its price but loses the book
                        // button.
                        if (!currentPaymentPackage.isBookingEnabled())
                            view.findViewById(R.id.txtv_row_1_book).setVisibility(View.GONE);

                        // Info text is hidden first and shown again below only when the row is not
                        // the current booking and info text exists.
                        view.findViewById(R.id.txtv_row_1_info).setVisibility(View.GONE);

                        ((TextView) view.findViewById(R.id.txtv_row_1_price)).setText(currentPaymentPackage.getMonthlyPriceToDisplay());
                        // When this exact ticket type is the booked one, the price info shows the
                        // current-selection text and the booking label and info code below are
                        // skipped.
                        if (mFlatrate.isBooked() && mFlatrate.getBookedTicketType() == PaymentPackage.TicketType.ONE_MONTH)
                            ((TextView) view.findViewById(R.id.txtv_row_1_price_info)).setText("DEINE AKTUELLE AUSWAHL");
                        else {
                            // Extra info is rendered from HTML only when the plain info2 text is
                            // non-empty.
                            if (!TextUtils.isEmpty(currentPaymentPackage.getTicketTypeInfo2())) {
                                ((TextView) view.findViewById(R.id.txtv_row_1_info)).setText(Html.fromHtml(currentPaymentPackage.getTicketTypeInfo2AsHtml()));
                                view.findViewById(R.id.txtv_row_1_info).setVisibility(View.VISIBLE);
                            }
                            // Row 1 shows the package's own disabled reason text, or hides the
                            // price info line when there is none.
                            if (TextUtils.isEmpty(currentPaymentPackage.getDisabledReasonInfo()))
                                view.findViewById(R.id.txtv_row_1_price_info).setVisibility(View.GONE);
                            else
                                ((TextView) view.findViewById(R.id.txtv_row_1_price_info)).setText(currentPaymentPackage.getDisabledReasonInfo());

                            // Relabels the book button only when the active flatrate's enum
                            // ordinal is below this page's. If active is Basic it gets the select
                            // text, otherwise the upgrade text; with an equal or higher ordinal
                            // the layout's label stays. The result depends on the declaration
                            // order of FlatrateType.
                            if (mActiveFlatrate.ordinal() < mFlatrate.getFlatrateType().ordinal()) {
                                if (mActiveFlatrate == PaymentPackage.FlatrateType.Basic)
                                    ((TextView) view.findViewById(R.id.txtv_row_1_book)).setText("AUSW\u00c4HLEN");
                                else
                                    ((TextView) view.findViewById(R.id.txtv_row_1_book)).setText("UPGRADE");
                            }
                        }

                    } else
                        view.findViewById(R.id.relv_row_1).setVisibility(View.GONE);
                }

                // Row 2 follows the same pattern as row 1, using the one-month subscription
                // package for non-Basic types.
                if (mFlatrate.getFlatrateType() == PaymentPackage.FlatrateType.Basic)
                    setupRow2BasicFlat(view);
                else {

                    // Without a visible subscription package, row 2 is hidden entirely.
                    PaymentPackage currentPaymentPackage = mFlatrate.getPaymentPackageByType(PaymentPackage.TicketType.ONE_MONTH_ABO);
                    if (currentPaymentPackage != null && currentPaymentPackage.isVisible()) {
                        // Unlike row 1, row 2 sets its background only inside the visible branch.
                        view.findViewById(R.id.relv_row_2).setBackgroundResource(mFlatrate.isBooked() ? R.drawable.flat_entry_middle_booked : R.drawable.flat_entry_middle_inactive);

                        if (!currentPaymentPackage.isBookingEnabled())
                            view.findViewById(R.id.txtv_row_2_book).setVisibility(View.GONE);

                        view.findViewById(R.id.txtv_row_2_info).setVisibility(View.GONE);

                        // Savings text is set only when present; an empty value leaves the
                        // layout's default text.
                        if (!TextUtils.isEmpty(currentPaymentPackage.getSaveEuro()))
                            ((TextView) view.findViewById(R.id.txtv_row_2_save_euro)).setText(currentPaymentPackage.getSaveEuro());
                        ((TextView) view.findViewById(R.id.txtv_row_2_price)).setText(currentPaymentPackage.getMonthlyPriceToDisplay());

                        // Booked with this ticket type shows the current-selection text instead of
                        // the info, disabled reason and label handling.
                        if (mFlatrate.isBooked() && mFlatrate.getBookedTicketType() == PaymentPackage.TicketType.ONE_MONTH_ABO)
                            ((TextView) view.findViewById(R.id.txtv_row_2_price_info)).setText("DEINE AKTUELLE AUSWAHL");
                        else {
                            // Shows the extra HTML info under the row when the package provides
                            // it.
                            if (!TextUtils.isEmpty(currentPaymentPackage.getTicketTypeInfo2())) {
                                ((TextView) view.findViewById(R.id.txtv_row_2_info)).setText(Html.fromHtml(currentPaymentPackage.getTicketTypeInfo2AsHtml()));
                                view.findViewById(R.id.txtv_row_2_info).setVisibility(View.VISIBLE);
                            }
                            // For rows 2 and 3, a non-empty disabled reason only decides whether
                            // the line is shown; the text itself is a fixed string, not the
                            // package's reason.
                            if (TextUtils.isEmpty(currentPaymentPackage.getDisabledReasonInfo()))
                                view.findViewById(R.id.txtv_row_2_price_info).setVisibility(View.GONE);
                            else
                                ((TextView) view.findViewById(R.id.txtv_row_2_price_info)).setText("NICHT VERF\u00dcGBAR\nDA LAUFENDES TICKET");

                            // Same ordinal rule as row 1, but the label goes to
                            // txtv_row_2_book_label instead of the book view itself.
                            if (mActiveFlatrate.ordinal() < mFlatrate.getFlatrateType().ordinal()) {
                                if (mActiveFlatrate == PaymentPackage.FlatrateType.Basic)
                                    ((TextView) view.findViewById(R.id.txtv_row_2_book_label)).setText("AUSW\u00c4HLEN");
                                else
                                    ((TextView) view.findViewById(R.id.txtv_row_2_book_label)).setText("UPGRADE");
                            }
                        }
                    } else
                        view.findViewById(R.id.relv_row_2).setVisibility(View.GONE);
                }

                // Basic has no third row; other types fill it from the three-month package.
                if (mFlatrate.getFlatrateType() == PaymentPackage.FlatrateType.Basic)
                    view.findViewById(R.id.relv_row_3).setVisibility(View.GONE);
                else {

                    // Row 3 is hidden when the three-month package is missing or not visible.
                    PaymentPackage currentPaymentPackage =mFlatrate.getPaymentPackageByType(PaymentPackage.TicketType.THREE_MONTHS);
                    if (currentPaymentPackage != null && currentPaymentPackage.isVisible()) {
                        // Row 3 background follows the booked state, as for rows 1 and 2.
                        view.findViewById(R.id.relv_row_3).setBackgroundResource(mFlatrate.isBooked() ? R.drawable.flat_entry_middle_booked : R.drawable.flat_entry_middle_inactive);

                        // Disabled booking hides only the button and keeps the price row.
                        if (!currentPaymentPackage.isBookingEnabled())
                            view.findViewById(R.id.txtv_row_3_book).setVisibility(View.GONE);


                        // Hidden by default, shown again below only when extra info exists.
                        view.findViewById(R.id.txtv_row_3_info).setVisibility(View.GONE);

                        // Savings text is taken from the package only when non-empty.
                        if (!TextUtils.isEmpty(currentPaymentPackage.getSaveEuro()))
                            ((TextView) view.findViewById(R.id.txtv_row_3_save_euro)).setText(currentPaymentPackage.getSaveEuro());
                        ((TextView) view.findViewById(R.id.txtv_row_3_price)).setText(currentPaymentPackage.getMonthlyPriceToDisplay());

                        // Current-selection text when the user holds exactly this three-month
                        // ticket.
                        if (mFlatrate.isBooked() && mFlatrate.getBookedTicketType() == PaymentPackage.TicketType.THREE_MONTHS)
                            ((TextView) view.findViewById(R.id.txtv_row_3_price_info)).setText("DEINE AKTUELLE AUSWAHL");
                        else {
                            // Shows the extra HTML info under row 3 when the package provides it.
                            if (!TextUtils.isEmpty(currentPaymentPackage.getTicketTypeInfo2())) {
                                ((TextView) view.findViewById(R.id.txtv_row_3_info)).setText(Html.fromHtml(currentPaymentPackage.getTicketTypeInfo2AsHtml()));
                                view.findViewById(R.id.txtv_row_3_info).setVisibility(View.VISIBLE);
                            }

                            // A non-empty disabled reason shows the fixed not-available text; an
                            // empty one hides the line.
                            if (TextUtils.isEmpty(currentPaymentPackage.getDisabledReasonInfo()))
                                view.findViewById(R.id.txtv_row_3_price_info).setVisibility(View.GONE);
                            else
                                ((TextView) view.findViewById(R.id.txtv_row_3_price_info)).setText("NICHT VERF\u00dcGBAR\nDA LAUFENDES TICKET");

                            // Button relabeling uses the same ordinal comparison as the other
                            // rows.
                            if (mActiveFlatrate.ordinal() < mFlatrate.getFlatrateType().ordinal()) {
                                if (mActiveFlatrate == PaymentPackage.FlatrateType.Basic)
                                    ((TextView) view.findViewById(R.id.txtv_row_3_book)).setText("AUSW\u00c4HLEN");
                                else
                                    ((TextView) view.findViewById(R.id.txtv_row_3_book)).setText("UPGRADE");
                            }
                        }
                    } else
                        view.findViewById(R.id.relv_row_3).setVisibility(View.GONE);
                }

                // The manage link appears only for a booked non-Basic flatrate; otherwise it is
                // made INVISIBLE, not GONE, so it still takes its space in the layout.
                if(mFlatrate.isBooked() && mFlatrate.getFlatrateType() != PaymentPackage.FlatrateType.Basic) {
                    ((TextView)view.findViewById(R.id.txtv_manage_flatrate)).setText(Html.fromHtml(getString(R.string.txnidautoverlangerung)));
                    // Made visible only after its text is set.
                    view.findViewById(R.id.txtv_manage_flatrate).setVisibility(View.VISIBLE);

                    // Opens the manage screen through the host activity.
                    view.findViewById(R.id.txtv_manage_flatrate).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Does nothing if the fragment is detached or hosted by an activity
                            // other than ABaseActivity.
                            if(getActivity() != null && getActivity() instanceof ABaseActivity)
                                ((ABaseActivity)getActivity()).openManageFlatrateScreen();
                        }
                    });
                } else
                    view.findViewById(R.id.txtv_manage_flatrate).setVisibility(View.INVISIBLE);
                

                // The feature expander always gets the shared listener passed to getNewInstance;
                // non-Basic ticket rows get it too, so tapping a row goes through the same
                // listener.
                view.findViewById(R.id.txtv_flat_features_expand).setOnClickListener(mExpandClickListener);
                // Basic rows are not wired to the expander, matching toggleExpand and
                // applyCurrentExpandStates, which never resize Basic rows.
                if (mFlatrate.getFlatrateType() != PaymentPackage.FlatrateType.Basic) {
                    view.findViewById(R.id.relv_row_1).setOnClickListener(mExpandClickListener);
                    view.findViewById(R.id.relv_row_2).setOnClickListener(mExpandClickListener);
                    view.findViewById(R.id.relv_row_3).setOnClickListener(mExpandClickListener);
                }
                // Reapplies the stored expansion flags; these act only once getView() returns the
                // fragment's view.
                applyCurrentExpandStates();

                // The book handlers are attached even to hidden or GONE buttons, which cannot be
                // tapped, so the wiring holds in every case.
                view.findViewById(R.id.txtv_row_1_book).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Starts the details screen only from an ABaseActivity host, passing the
                        // whole flatrate and the ticket type.
                        if(getActivity() != null && getActivity() instanceof ABaseActivity) {
                            Intent intent = new Intent(FlatrateBookPageFragment.this.getActivity(), FlatrateBookingDetailsActivity.class);
                            intent.putExtra("extra.flatrate", FlatrateBookPageFragment.this.mFlatrate);
                            // The ticket type is sent as the enum constant's name, so renaming a
                            // constant changes the string the details screen receives.
                            intent.putExtra("extra.ticket.type", PaymentPackage.TicketType.ONE_MONTH.name());
                            startActivity(intent);
                        }
                    }
                });

                // Booking handler for the one-month subscription row.
                view.findViewById(R.id.txtv_row_2_book).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(getActivity() != null && getActivity() instanceof ABaseActivity) {
                            // Same intent shape as row 1, with only the ticket type name changed.
                            Intent intent = new Intent(FlatrateBookPageFragment.this.getActivity(), FlatrateBookingDetailsActivity.class);
                            intent.putExtra("extra.flatrate", FlatrateBookPageFragment.this.mFlatrate);
                            // Ticket type name for the subscription row.
                            intent.putExtra("extra.ticket.type", PaymentPackage.TicketType.ONE_MONTH_ABO.name());
                            startActivity(intent);
                        }
                    }
                });

                // Booking handler for the three-month row.
                view.findViewById(R.id.txtv_row_3_book).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(getActivity() != null && getActivity() instanceof ABaseActivity) {
                            // Same intent shape as the other rows, with the three-month ticket
                            // type name.
                            Intent intent = new Intent(FlatrateBookPageFragment.this.getActivity(), FlatrateBookingDetailsActivity.class);
                            intent.putExtra("extra.flatrate", FlatrateBookPageFragment.this.mFlatrate);
                            // Ticket type name for the three-month row.
                            intent.putExtra("extra.ticket.type", PaymentPackage.TicketType.THREE_MONTHS.name());
                            startActivity(intent);
                        }
                    }
                });
            }
        }
        // Returned even when mFlatrate or its packages are null, leaving those parts at layout
        // defaults.
        return view;
    }

    /**
     * Row 1 for Basic: if booked it shows a free current selection with the price icon, info, book
     * button and index hidden; if not booked the whole row is hidden.
     */
    private void setupRow1BasicFlat(View view) {
        if (mFlatrate.isBooked()) {
            view.findViewById(R.id.txtv_row_1_price_icon).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.txtv_row_1_price)).setText("GRATIS");
            ((TextView) view.findViewById(R.id.txtv_row_1_price_info)).setText("DEINE AKTUELLE AUSWAHL");
            view.findViewById(R.id.txtv_row_1_info).setVisibility(View.GONE);
            view.findViewById(R.id.txtv_row_1_book).setVisibility(View.GONE);
            view.findViewById(R.id.txtv_row_1_index).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.relv_row_1).setVisibility(View.GONE);
        }
    }

    /**
     * Row 2 for Basic becomes a promo tile only when Basic is booked and mDummyMSISDNInUse is set;
     * in every other case the row is hidden.
     */
    private void setupRow2BasicFlat(View view) {
        if (mFlatrate.isBooked() && mDummyMSISDNInUse) {
            // Promo background replaces the booked/inactive styling, and the ads advantage view is
            // hidden.
            view.findViewById(R.id.relv_row_2).setBackgroundResource(R.drawable.promo_change_premium_offer_book_ads);
            view.findViewById(R.id.txtv_ads_advantage).setVisibility(View.GONE);

            ((TextView)view.findViewById(R.id.txtv_row_2_price)).setTextColor(ContextCompat.getColor(getContext(), R.color.mcp_cherry_red));
            ((TextView)view.findViewById(R.id.txtv_row_2_price)).setText("25");

            ((TextView)view.findViewById(R.id.txtv_row_2_price_info)).setTextColor(ContextCompat.getColor(getContext(), R.color.mcp_cherry_red));
            ((TextView)view.findViewById(R.id.txtv_row_2_price_info)).setText("GRATIS-NACHRICHTEN (STANDARD)\nPRO MONAT FREISCHALTEN");

            // The tile has no book button, info or index; the whole tile acts as the button.
            view.findViewById(R.id.txtv_row_2_book).setVisibility(View.GONE);
            view.findViewById(R.id.txtv_row_2_info).setVisibility(View.GONE);
            view.findViewById(R.id.txtv_row_2_index).setVisibility(View.GONE);

            // Tapping the tile opens the phone number dialog, passing this fragment in;
            // onDialogDismiss then opens the manage screen.
            view.findViewById(R.id.relv_row_2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "onClick mobile number confirmation tile clicked.");
                    PhoneNrFragment.showDialog(getFragmentManager(), FlatrateBookPageFragment.this);
                }
            });
            // Wrap-content height lets the promo text set the tile's size. This holds because the
            // expansion code skips Basic, so it never overwrites this height with the fixed
            // dimensions.
            ViewGroup.LayoutParams params = view.findViewById(R.id.relv_row_2).getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.findViewById(R.id.relv_row_2).setLayoutParams(params);
        } else {
            view.findViewById(R.id.relv_row_2).setVisibility(View.GONE);
        }
    }

    // Row 0 is the feature list, rows 1 to 3 are the ticket rows
    public void toggleExpand(boolean expand, int rowId) {
        // rowId must be 0 to 3, because it indexes the four-slot mExpanded array; any other value
        // throws. The flag is stored even without a view, so applyCurrentExpandStates can apply it
        // later.
        mExpanded[rowId] = expand;
        if (getView() != null) {
            // Only the feature list (row 0) toggles the expanded web view's visibility.
            if (rowId == 0 && getView().findViewById(R.id.webv_flat_features_expanded) != null)
                getView().findViewById(R.id.webv_flat_features_expanded).setVisibility(expand ? View.VISIBLE : View.GONE);

            // Row heights change only for non-Basic types; for Basic a rowId of 1 to 3 just
            // records the flag.
            if (mFlatrate.getFlatrateType() != PaymentPackage.FlatrateType.Basic) {
                View viewToChange = null;
                switch (rowId) {
                    case 1:
                        viewToChange = getView().findViewById(R.id.relv_row_1);
                        break;
                    case 2:
                        viewToChange = getView().findViewById(R.id.relv_row_2);
                        break;
                    case 3:
                        viewToChange = getView().findViewById(R.id.relv_row_3);
                        break;
                }
                // A rowId of 0 leaves viewToChange null, so no row height changes.
                if (viewToChange != null) {
                    ViewGroup.LayoutParams params = viewToChange.getLayoutParams();
                    // Height comes from one of two dimension resources in pixels, truncated to int
                    // by the cast, e.g. 120.6 becomes 120.
                    params.height = mExpanded[rowId] ? (int) getResources().getDimension(R.dimen.flatrate_row_expanded_height) : (int) getResources().getDimension(R.dimen.flatrate_row_collapsed_height);
                    viewToChange.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Writes every stored flag to the views: feature web view visibility from index 0 and, for
     * non-Basic types, row heights from indexes 1 to 3. Without a view it does nothing.
     */
    public void applyCurrentExpandStates() {
        if (getView() != null) {
            // Null checks guard against a layout lacking these views.
            if (getView().findViewById(R.id.webv_flat_features_expanded) != null)
                getView().findViewById(R.id.webv_flat_features_expanded).setVisibility(mExpanded[0] ? View.VISIBLE : View.GONE);

            // Basic is skipped so its wrap-content promo tile and hidden rows keep their sizes.
            if (mFlatrate.getFlatrateType() != PaymentPackage.FlatrateType.Basic) {
                // Row 1 height follows mExpanded[1].
                if (getView().findViewById(R.id.relv_row_1) != null) {
                    ViewGroup.LayoutParams params = getView().findViewById(R.id.relv_row_1).getLayoutParams();
                    params.height = mExpanded[1] ? (int) getResources().getDimension(R.dimen.flatrate_row_expanded_height) : (int) getResources().getDimension(R.dimen.flatrate_row_collapsed_height);
                    getView().findViewById(R.id.relv_row_1).setLayoutParams(params);
                }
                // Row 2 height follows mExpanded[2].
                if (getView().findViewById(R.id.relv_row_2) != null) {
                    ViewGroup.LayoutParams params = getView().findViewById(R.id.relv_row_2).getLayoutParams();
                    params.height = mExpanded[2] ? (int) getResources().getDimension(R.dimen.flatrate_row_expanded_height) : (int) getResources().getDimension(R.dimen.flatrate_row_collapsed_height);
                    getView().findViewById(R.id.relv_row_2).setLayoutParams(params);
                }
                // Row 3 height follows mExpanded[3].
                if (getView().findViewById(R.id.relv_row_3) != null) {
                    ViewGroup.LayoutParams params = getView().findViewById(R.id.relv_row_3).getLayoutParams();
                    params.height = mExpanded[3] ? (int) getResources().getDimension(R.dimen.flatrate_row_expanded_height) : (int) getResources().getDimension(R.dimen.flatrate_row_collapsed_height);
                    getView().findViewById(R.id.relv_row_3).setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Called back with a dialog type that is ignored; any dismissal opens the manage screen when
     * the host is an ABaseActivity.
     */
    @Override
    public void onDialogDismiss(String dialogType) {
        // A detached fragment or another kind of host does nothing.
        if(getActivity() != null && getActivity() instanceof ABaseActivity) {
            // Debug log before opening the manage screen.
            Log.d(TAG, "onDialogDismiss: opening Flatrate Manage Screen");
            ((ABaseActivity) getActivity()).openManageFlatrateScreen();
        }
    }
}
