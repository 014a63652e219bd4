/*
 * Shows a donut chart of jobs per status code and fills the static job-list tables of
 * JobListFragment with per-status counts and fee amounts. On each resume it requests the status
 * summary and draws one slice per summary row. Inside that success callback it requests the task
 * list, buckets every task by status code 1 to 15 into counts, fee totals and parallel job-number
 * and amount lists, and then rebuilds the legend rows. Tapping a slice replaces JobListFragment's
 * three item lists with the jobs of that status, and clearing the selection rebuilds the
 * per-status rows from the stored counters. Request results are kept in AppConfig.session, and an
 * invoice table fetched alongside the tasks supplies invoice numbers for status 10.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.landenor.libs.UserSession;
import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.R;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.StackedValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Keeps all state for one chart view. Each status code 1 to 15 has its own fee total, name list
 * and amount list, filled by the task loop, and its own selected total, recomputed on each tap.
 * statusCounts is indexed directly by the same codes.
 */
public class JobSummaryFragment extends Fragment {

  /**
   * Application context taken in onCreateView, so it is tied to the app rather than to the hosting
   * activity.
   */
  private Context appContext;

  protected Typeface typeface;
  /**
   * Holds "en" until onCreateView reads the language of the configured locale.
   */
  private String language = "en";
  PieChart pieChart;
  /**
   * Formats whole amounts with grouping by thousands, using the default locale's symbols, e.g.
   * 1234567 as 1,234,567 where the separator is a comma.
   */
  final NumberFormat amountFormat = new DecimalFormat("#,###");
  /**
   * Twelve opaque colours built through parseHexColor when the fragment object is constructed. The
   * pie data set picks them by slice position, not by status code.
   */
  public final int[] statusColors = {parseHexColor("#619ED6"), parseHexColor("#6BA547"), parseHexColor("#F7D027"), parseHexColor("#E48F1B"), parseHexColor("#B77EA3"), parseHexColor("#E64345"), parseHexColor("#60CEED"), parseHexColor("#9CF168"), parseHexColor("#F7EA4A"), parseHexColor("#FBC543"), parseHexColor("#FFC9ED"), parseHexColor("#E6696E")};
  LinearLayout emptyLayout;
  private TextView summaryValueView, selectedLabel;

  /**
   * Per-status totals of the slice last tapped. Each is set to zero and re-summed from its amount
   * list inside its tap block, so repeated taps on the same slice show the same value.
   */
  private int createdSelectedTotal, notifiedSelectedTotal, acceptedSelectedTotal, completedSelectedTotal;
  private int cancelledSelectedTotal, inactiveSelectedTotal, issuesSelectedTotal, activeSelectedTotal;
  private int awaitingPaymentSelectedTotal, paymentSuccessSelectedTotal, paymentCancelSelectedTotal, paymentFailSelectedTotal;
  private int sendBillSelectedTotal, onProcessSelectedTotal, approveSelectedTotal;

  /**
   * Per-status fee totals summed over the task rows. updateLegend shows each one on its row and
   * adds all fifteen into the grand amount.
   */
  private int createdTotal, notifiedTotal, acceptedTotal, completedTotal;
  private int cancelledTotal, inactiveTotal, issuesTotal, activeTotal;
  private int awaitingPaymentTotal, paymentSuccessTotal, paymentCancelTotal, paymentFailTotal;
  private int sendBillTotal, onProcessTotal, approveTotal;

  /**
   * Index k from 1 to 15 counts tasks with status code k, and index 0 is rewritten by updateLegend
   * with the overall count. The task loop only touches codes 1 to 15, so the size of 16 is enough.
   */
  private int[] statusCounts = new int[16];

  /**
   * Parallel lists per status: entry i of a names list is a task's jobNo, and entry i of the
   * matching amounts list is its fee as a decimal string. Both lists grow by one each time
   * statusCounts for that code is incremented, which the tap handler relies on when it loops up to
   * the count and reads both lists.
   */
  private ArrayList<String> createdNames = new ArrayList<>(), createdAmounts = new ArrayList<>();
  private ArrayList<String> notifiedNames = new ArrayList<>(), notifiedAmounts = new ArrayList<>();
  private ArrayList<String> acceptedNames = new ArrayList<>(), acceptedAmounts = new ArrayList<>();
  private ArrayList<String> completedNames = new ArrayList<>(), completedAmounts = new ArrayList<>();
  private ArrayList<String> cancelledNames = new ArrayList<>(), cancelledAmounts = new ArrayList<>();
  private ArrayList<String> inactiveNames = new ArrayList<>(), inactiveAmounts = new ArrayList<>();
  private ArrayList<String> issuesNames = new ArrayList<>(), issuesAmounts = new ArrayList<>();
  private ArrayList<String> activeNames = new ArrayList<>(), activeAmounts = new ArrayList<>();
  private ArrayList<String> awaitingPaymentNames = new ArrayList<>(), awaitingPaymentAmounts = new ArrayList<>();
  private ArrayList<String> paymentSuccessNames = new ArrayList<>(), paymentSuccessAmounts = new ArrayList<>();
  private ArrayList<String> paymentCancelNames = new ArrayList<>(), paymentCancelAmounts = new ArrayList<>();
  private ArrayList<String> paymentFailNames = new ArrayList<>(), paymentFailAmounts = new ArrayList<>();
  private ArrayList<String> sendBillNames = new ArrayList<>(), sendBillAmounts = new ArrayList<>();
  private ArrayList<String> onProcessNames = new ArrayList<>(), onProcessAmounts = new ArrayList<>();
  private ArrayList<String> approveNames = new ArrayList<>(), approveAmounts = new ArrayList<>();


  /**
   * Removes every '#', reads the rest as hexadecimal, and keeps only the low 24 bits as red, green
   * and blue, returning an opaque colour. For "#619ED6": r = 0x61 = 97, g = 0x9E = 158, b = 0xD6 =
   * 214. Parsing as a long lets eight hex digits fit, but their alpha byte is dropped, and non-hex
   * text throws NumberFormatException.
   */
  public  int parseHexColor(String colorStr) {
    int color = (int) Long.parseLong(colorStr.replace("#", ""), 16);
    int r = (color >> 16) & 0xFF;
    int g = (color >>  8) & 0xFF;
    int b = (color >>  0) & 0xFF;
    return Color.rgb(r, g, b);
  }

  /**
   * Inflates the summary layout, records the locale language and binds the chart and text views.
   * Data is loaded later, in onResume, so the fields bound here are already set when the first
   * response writes to them.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.club19_joblist_tab_summary_recyclerview, container, false);

    appContext = this.getActivity().getApplicationContext();
    Configuration configuration = getResources().getConfiguration();
    // getLanguage gives the lower-case language code of the configuration's primary locale.
    language = configuration.locale.getLanguage();

    bindViews(view);

    // Views are bound even without a container. Returning null then gives the fragment no view of
    // its own.
    if (container == null) {
      return null;
    }

    return view;
  }

  /**
   * Looks up the chart, the empty-state layout and the two summary text views in the inflated
   * layout. Every later callback writes through these fields.
   */
  private void bindViews(View bindView) {

    pieChart = (PieChart) bindView.findViewById(R.id.piechart);
    // With a null no-data text the chart draws no placeholder message while it has no data yet.
    pieChart.setNoDataText(null);
    // Requests a redraw so the chart shows blank at once instead of waiting for data.
    pieChart.invalidate();

    emptyLayout = (LinearLayout) bindView.findViewById(R.id.layoutJobListEmpty);
    selectedLabel = (TextView) bindView.findViewById(R.id.textSummaryOnSelected);
    summaryValueView = (TextView) bindView.findViewById(R.id.textSummaryValues);

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, so returning to this screen sends the summary and task requests again
    // and rebuilds the chart.
    loadSummaryData();
  }

  @Override
  public void onStop() {
    super.onStop();
  }


  /**
   * Chains the requests. The status summary draws the chart and installs the tap listener, and
   * inside its success callback the task list is requested, bucketed and turned into legend rows;
   * the invoice request is started from the task callback. All failure callbacks are empty, so a
   * failed request leaves the views as they were.
   */
  private void loadSummaryData() {

    final ApiClient api = new ApiClient();
    // Each load starts from a fresh empty list in the shared session, so summary rows from an
    // earlier load are not kept. If the request fails, the list stays empty.
    AppConfig.session.jobSummaryRecords = new ArrayList<>();
    api.loadTechnicians(new ApiClient.TechnicianListCallback() {
      @Override
      public void onFailure(String errorMessage) {
      }
      @Override
      public void onSuccess(List<UserSession.JobSummaryRecord> jobList) {
        // A fragment that was left meanwhile has no activity to draw in.
        if (!isAdded()) {
          return;
        }

        if(jobList != null) {
          AppConfig.session.jobSummaryRecords.addAll(jobList);
        }

        // The empty-state layout appears only when the session holds no summary rows. INVISIBLE
        // still keeps its space in the layout.
        if (AppConfig.session.jobSummaryRecords.size() > 0) {
          emptyLayout.setVisibility(View.INVISIBLE);
        } else {
          emptyLayout.setVisibility(View.VISIBLE);
        }

        // One slice per summary row: the slice value is the parsed total and its label is the raw
        // statusCode string, which the tap handler later compares to "1" through "15". For
        // example, total "12" with statusCode "4" gives a slice of value 12 labelled "4". A
        // non-numeric total or statusCode throws NumberFormatException here.
        ArrayList<PieEntry> entries = new ArrayList<>();
        for (int i = 0; i < jobList.size(); i++) {
          int count = Integer.parseInt(jobList.get(i).total);
          int type = Integer.parseInt(jobList.get(i).statusCode);
          entries.add(new PieEntry(count, jobList.get(i).statusCode));
        }
        // Loaded from the app's assets on each successful response and used for both the centre
        // text and the slice values.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "sukhumvitsettext.ttf");

        // Slices show raw counts rather than percentages. The description, rotation and legend are
        // turned off, because the per-status rows are shown through JobListFragment's lists
        // instead.
        pieChart.setUsePercentValues(false);
        pieChart.getDescription().setEnabled(false);
        pieChart.setExtraOffsets(5, 10, 5, 5);
        pieChart.setRotationEnabled(false);
        pieChart.setDragDecelerationFrictionCoef(0.99f);
        // A white centre hole with a translucent ring at 55 percent of the radius leaves room for
        // the centre text set below.
        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(Color.WHITE);
        pieChart.setTransparentCircleRadius(55f);

        pieChart.getLegend().setEnabled(false);

        // The centre shows the summary title until a slice is tapped, is cleared during a
        // selection, and is restored in onNothingSelected.
        pieChart.setCenterText(getString(R.string.home_tab_summary));
        pieChart.setCenterTextTypeface(typeface);
        pieChart.setCenterTextSize(15);

        // Slices grow in along the y axis over 1000 ms. Slice and entry labels are hidden, so only
        // the numeric values are drawn on the chart.
        pieChart.animateY(1000);
        pieChart.setDrawSliceText(false);
        pieChart.setDrawEntryLabels(false);

        // Colours are taken from statusColors by slice position and wrap around after twelve. A
        // slice's colour therefore follows its place in jobList, not its status code.
        PieDataSet dataSet = new PieDataSet(entries, "summary");
        dataSet.setSliceSpace(5f);
        dataSet.setColors(statusColors);

        ChartData<IPieDataSet> pieData = new PieData(dataSet);
        pieData.setValueTextSize(15f);
        pieData.setValueTextColor(Color.WHITE);
        pieData.setValueTypeface(typeface);
        // The arguments are drawWholeStack false, an empty suffix and 0 decimals, so each slice
        // shows only its own value as a whole number, e.g. 12.0 as 12.
        pieData.setValueFormatter(new StackedValueFormatter(false, "", 0));
        pieChart.setData(pieData);

        final ApiClient api = new ApiClient();
        // As with jobSummaryRecords, jobDetails is emptied before its request is sent.
        AppConfig.session.jobDetails = new ArrayList<>();
        // The task request goes out only after the summary succeeded. The tap listener is
        // installed further down in this same callback, so a tap handled before the task rows are
        // bucketed finds zero counts and empty lists.
        api.loadTasks(new ApiClient.TaskListCallback() {
          @Override
          public void onFailure(String errorMessage) {
          }
          @Override
          public void onSuccess(List<UserSession.JobDetailRecord> taskList) {
            if (!isAdded()) {
              return;
            }

            if(taskList != null) {
              AppConfig.session.jobDetails.addAll(taskList);
            }
            // The invoice load is only started here. The loop below runs without waiting for its
            // callback, so AppConfig.session.customers is replaced whenever that response
            // arrives, before or after the loop.
            final ApiClient api = new ApiClient();
            // This callback touches only the shared session and no view, so it has no isAdded
            // check. A null table keeps the previous customers value.
            api.loadInvoiceList(new ApiClient.InvoiceListCallback() {
              @Override
              public void onFailure(String errorMessage) {
              }
              @Override
              public void onSuccess(Hashtable<String, UserSession.CustomerRecord> customerList) {
                if(customerList != null) {
                  AppConfig.session.customers = customerList;
                }
              }
            });

             // Buckets each task by its numeric status code. Example: statusCode "4", totalFee
             // "1500", jobNo "J1" gives statusCounts[4] + 1, completedTotal + 1500, "J1" added to
             // completedNames and "1500" added to completedAmounts. Codes outside 1 to 15 match no
             // branch and are dropped, and a non-numeric statusCode throws.
             for (int j = 0; j < taskList.size(); j++) {
               int joCode = Integer.parseInt(taskList.get(j).statusCode);
               int joAmt;
               // A missing or non-integer fee, such as null or "12.50", counts as 0, but the task
               // is still counted and listed.
               String str = taskList.get(j).totalFee;
               if (str != null) {
                 try {
                   joAmt = Integer.parseInt(str);
                 } catch (NumberFormatException nfe) {
                   joAmt = 0;
                 }
               } else {
                   joAmt = 0;
               }
               String joName = taskList.get(j).jobNo;

                // The fifteen checks are separate ifs, but a code can match at most one of them.
                // Each block keeps its names list, amounts list and statusCounts entry the same
                // length.
                if (joCode == 1) {
                  statusCounts[joCode]++;
                  createdTotal = createdTotal + joAmt;
                  createdNames.add(joName);
                  createdAmounts.add(String.valueOf(joAmt));
                }
                 if (joCode == 2) {
                   statusCounts[joCode]++;
                   notifiedNames.add(joName);
                   notifiedTotal = notifiedTotal + joAmt;
                   notifiedAmounts.add(String.valueOf(joAmt));
                 }
                 if (joCode == 3) {
                   statusCounts[joCode]++;
                   acceptedTotal = acceptedTotal + joAmt;
                   acceptedNames.add(joName);
                   acceptedAmounts.add(String.valueOf(joAmt));
                 }
                 if (joCode == 4) {
                   statusCounts[joCode]++;
                   completedTotal = completedTotal + joAmt;
                   completedNames.add(joName);
                   completedAmounts.add(String.valueOf(joAmt));
                 }
                 if (joCode == 5) {
                   statusCounts[joCode]++;
                   cancelledNames.add(joName);
                   cancelledTotal = cancelledTotal + joAmt;
                   cancelledAmounts.add(String.valueOf(joAmt));
                 }
                 if (joCode == 6) {
                   statusCounts[joCode]++;
                   inactiveNames.add(joName);
                   inactiveTotal = inactiveTotal + joAmt;
                   inactiveAmounts.add(String.valueOf(joAmt));
                 }
                 if (joCode == 7) {
                   statusCounts[joCode]++;
                   issuesNames.add(joName);
                   issuesTotal = issuesTotal + joAmt;
                   issuesAmounts.add(String.valueOf(joAmt));
                 }
                 if (joCode == 8) {
                   statusCounts[joCode]++;
                   activeTotal = activeTotal + joAmt;
                   activeNames.add(joName);
                   activeAmounts.add(String.valueOf(joAmt));
                 }
                 if (joCode == 9) {
                   statusCounts[joCode]++;
                   awaitingPaymentTotal = awaitingPaymentTotal + joAmt;
                   awaitingPaymentNames.add(joName);
                   awaitingPaymentAmounts.add(String.valueOf(joAmt));
                 }
                 // The jobNo values stored for status 10 later serve as keys into the invoice
                 // table when that slice is tapped.
                 if (joCode == 10) {
                   statusCounts[joCode]++;
                   paymentSuccessTotal = paymentSuccessTotal + joAmt;
                   paymentSuccessNames.add(joName);
                   paymentSuccessAmounts.add(String.valueOf(joAmt));
                 }
                 if (joCode == 11) {
                   statusCounts[joCode]++;
                   paymentCancelTotal = paymentCancelTotal + joAmt;
                   paymentCancelNames.add(joName);
                   paymentCancelAmounts.add(String.valueOf(joAmt));
                 }
                 if (joCode == 12) {
                   statusCounts[joCode]++;
                   paymentFailTotal = paymentFailTotal + joAmt;
                   paymentFailNames.add(joName);
                   paymentFailAmounts.add(String.valueOf(joAmt));
                 }
                 if (joCode == 13) {
                   statusCounts[joCode]++;
                   sendBillTotal = sendBillTotal + joAmt;
                   sendBillNames.add(joName);
                   sendBillAmounts.add(String.valueOf(joAmt));
                 }
                 if (joCode == 14) {
                   statusCounts[joCode]++;
                   onProcessTotal = onProcessTotal + joAmt;
                   onProcessNames.add(joName);
                   onProcessAmounts.add(String.valueOf(joAmt));
                 }
                 if (joCode == 15) {
                   statusCounts[joCode]++;
                   approveTotal = approveTotal + joAmt;
                   approveNames.add(joName);
                   approveAmounts.add(String.valueOf(joAmt));
                 }
              }

              // Rebuilds the legend rows and grand totals once every task has been bucketed.
              updateLegend();

            }
          });

        // A new listener is installed on each successful summary response. Each tap replaces
        // JobListFragment's three static lists with the jobs of the tapped status, and updates
        // both this fragment's labels and JobListFragment's count and amount texts.
        pieChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
          @SuppressLint("LongLogTag")
          @Override
          public void onValueSelected(Entry e, Highlight h) {
            // The label is the statusCode string given to the PieEntry, so matching is by exact
            // text. "4" selects the fourth block, while a label such as "04" matches none and
            // leaves only the header and centre-text changes made below.
            String selected = ((PieEntry) e).getLabel();
            pieChart.setCenterText("");
            // Both column headers switch to the per-job view at the start of every tap; status 10
            // later overrides the second one.
            JobListFragment.summaryText.setText("งานเลขที่");
            JobListFragment.summaryText2.setText(getString(R.string.home_tab_summary_amount));

            for(int p=0; p<jobList.size(); p++) {
            }

            // Every status block follows the same steps: clear the three lists, zero its selected
            // total, then for each of its statusCounts[k] jobs add the jobNo, a second-column
            // value and the formatted fee while summing the fees. For two jobs with fees 1500 and
            // 2500, the count text shows 2 and the amount texts show 4,000.
            if (selected.equals("1")) {
              JobListFragment.upcomingItems.clear();
              JobListFragment.historyItems.clear();
              JobListFragment.summaryItems.clear();
              createdSelectedTotal = 0;
              // The loop is bounded by the count, not by the list size. Both grow together in the
              // task loop, so get(i) stays in range.
              for (int i = 0; i < statusCounts[1]; i++) {
                JobListFragment.upcomingItems.add(new TextHolder(createdNames.get(i)));
                // The second column holds the fixed text "1" for every status except 10.
                JobListFragment.historyItems.add(new LabelHolder("1"));
                // Amounts were stored with String.valueOf of an int, so parsing them back here
                // always succeeds.
                int amt = Integer.parseInt(createdAmounts.get(i));
                JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(amt))));
                createdSelectedTotal = createdSelectedTotal + Integer.parseInt(createdAmounts.get(i));
              }
              // The tapped code is passed to JobListFragment before its count and amount texts are
              // overwritten on the next two lines.
              JobListFragment.updateSummary(selected);
              JobListFragment.sumUpText2.setText(String.valueOf(statusCounts[1]));
              JobListFragment.sumUpText3.setText(String.valueOf(amountFormat.format(createdSelectedTotal)));
              // selectedLabel and summaryValueView belong to this fragment and show the status
              // name and its summed amount next to the chart.
              selectedLabel.setText(getString(R.string.home_tab_summary_piechart_created));
              summaryValueView.setText(String.valueOf(amountFormat.format(createdSelectedTotal)));
            }

            // Same steps as status 1, over the notified lists and total.
            if (selected.equals("2")) {
              JobListFragment.upcomingItems.clear();
              JobListFragment.historyItems.clear();
              JobListFragment.summaryItems.clear();
              notifiedSelectedTotal = 0;
              for (int i = 0; i < statusCounts[2]; i++) {
                JobListFragment.upcomingItems.add(new TextHolder(notifiedNames.get(i)));
                JobListFragment.historyItems.add(new LabelHolder("1"));
                int amt = Integer.parseInt(notifiedAmounts.get(i));
                JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(amt))));
                notifiedSelectedTotal = notifiedSelectedTotal + Integer.parseInt(notifiedAmounts.get(i));
              }
              JobListFragment.updateSummary(selected);
              JobListFragment.sumUpText2.setText(String.valueOf(statusCounts[2]));
              JobListFragment.sumUpText3.setText(String.valueOf(amountFormat.format(notifiedSelectedTotal)));
              selectedLabel.setText(getString(R.string.home_tab_summary_piechart_notified));
              summaryValueView.setText(String.valueOf(amountFormat.format(notifiedSelectedTotal)));
            }

            if (selected.equals("3")) {
              JobListFragment.upcomingItems.clear();
              JobListFragment.historyItems.clear();
              JobListFragment.summaryItems.clear();
              acceptedSelectedTotal = 0;
              for (int i = 0; i < statusCounts[3]; i++) {
                JobListFragment.upcomingItems.add(new TextHolder(acceptedNames.get(i)));
                JobListFragment.historyItems.add(new LabelHolder("1"));
                int amt = Integer.parseInt(acceptedAmounts.get(i));
                JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(amt))));
                acceptedSelectedTotal = acceptedSelectedTotal + Integer.parseInt(acceptedAmounts.get(i));
              }
              JobListFragment.updateSummary(selected);
              JobListFragment.sumUpText2.setText(String.valueOf(statusCounts[3]));
              JobListFragment.sumUpText3.setText(String.valueOf(amountFormat.format(acceptedSelectedTotal)));
              selectedLabel.setText(getString(R.string.home_tab_summary_piechart_accepted));
              summaryValueView.setText(String.valueOf(amountFormat.format(acceptedSelectedTotal)));
            }

            if (selected.equals("4")) {
              JobListFragment.upcomingItems.clear();
              JobListFragment.historyItems.clear();
              JobListFragment.summaryItems.clear();
              completedSelectedTotal = 0;
              for (int i = 0; i < statusCounts[4]; i++) {
                JobListFragment.upcomingItems.add(new TextHolder(completedNames.get(i)));
                JobListFragment.historyItems.add(new LabelHolder("1"));
                int amt = Integer.parseInt(completedAmounts.get(i));
                JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(amt))));
                completedSelectedTotal = completedSelectedTotal + Integer.parseInt(completedAmounts.get(i));
              }
              JobListFragment.updateSummary(selected);
              JobListFragment.sumUpText2.setText(String.valueOf(statusCounts[4]));
              JobListFragment.sumUpText3.setText(String.valueOf(amountFormat.format(completedSelectedTotal)));
              selectedLabel.setText(getString(R.string.home_tab_summary_piechart_completed));
              summaryValueView.setText(String.valueOf(amountFormat.format(completedSelectedTotal)));
            }

            if (selected.equals("5")) {
              JobListFragment.upcomingItems.clear();
              JobListFragment.historyItems.clear();
              JobListFragment.summaryItems.clear();
              cancelledSelectedTotal = 0;
              for (int i = 0; i < statusCounts[5]; i++) {
                JobListFragment.upcomingItems.add(new TextHolder(cancelledNames.get(i)));
                JobListFragment.historyItems.add(new LabelHolder("1"));
                int amt = Integer.parseInt(cancelledAmounts.get(i));
                JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(amt))));
                cancelledSelectedTotal = cancelledSelectedTotal + Integer.parseInt(cancelledAmounts.get(i));
              }
              JobListFragment.updateSummary(selected);
              JobListFragment.sumUpText2.setText(String.valueOf(statusCounts[5]));
              JobListFragment.sumUpText3.setText(String.valueOf(amountFormat.format(cancelledSelectedTotal)));
              selectedLabel.setText(getString(R.string.home_tab_summary_piechart_cancelled));
              summaryValueView.setText(String.valueOf(amountFormat.format(cancelledSelectedTotal)));
            }

            // Inactive jobs (code 6) are listed and summed here like any other status, although
            // updateLegend leaves them out of the overall count.
            if (selected.equals("6")) {
              JobListFragment.upcomingItems.clear();
              JobListFragment.historyItems.clear();
              JobListFragment.summaryItems.clear();
              inactiveSelectedTotal = 0;
              for (int i = 0; i < statusCounts[6]; i++) {
                JobListFragment.upcomingItems.add(new TextHolder(inactiveNames.get(i)));
                JobListFragment.historyItems.add(new LabelHolder("1"));
                int amt = Integer.parseInt(inactiveAmounts.get(i));
                JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(amt))));
                inactiveSelectedTotal = inactiveSelectedTotal + Integer.parseInt(inactiveAmounts.get(i));
              }
              JobListFragment.updateSummary(selected);
              JobListFragment.sumUpText2.setText(String.valueOf(statusCounts[6]));
              JobListFragment.sumUpText3.setText(String.valueOf(amountFormat.format(inactiveSelectedTotal)));
              selectedLabel.setText(getString(R.string.home_tab_summary_piechart_inactive));
              summaryValueView.setText(String.valueOf(amountFormat.format(inactiveSelectedTotal)));
            }

            if (selected.equals("7")) {
              JobListFragment.upcomingItems.clear();
              JobListFragment.historyItems.clear();
              JobListFragment.summaryItems.clear();
              issuesSelectedTotal = 0;
              for (int i = 0; i < statusCounts[7]; i++) {
                JobListFragment.upcomingItems.add(new TextHolder(issuesNames.get(i)));
                JobListFragment.historyItems.add(new LabelHolder("1"));
                int amt = Integer.parseInt(issuesAmounts.get(i));
                JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(amt))));
                issuesSelectedTotal = issuesSelectedTotal + Integer.parseInt(issuesAmounts.get(i));
              }
              JobListFragment.updateSummary(selected);
              JobListFragment.sumUpText2.setText(String.valueOf(statusCounts[7]));
              JobListFragment.sumUpText3.setText(String.valueOf(amountFormat.format(issuesSelectedTotal)));
              selectedLabel.setText(getString(R.string.home_tab_summary_piechart_issues));
              summaryValueView.setText(String.valueOf(amountFormat.format(issuesSelectedTotal)));
            }

            if (selected.equals("8")) {
              JobListFragment.upcomingItems.clear();
              JobListFragment.historyItems.clear();
              JobListFragment.summaryItems.clear();
              activeSelectedTotal = 0;
              for (int i = 0; i < statusCounts[8]; i++) {
                JobListFragment.upcomingItems.add(new TextHolder(activeNames.get(i)));
                JobListFragment.historyItems.add(new LabelHolder("1"));
                int amt = Integer.parseInt(activeAmounts.get(i));
                JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(amt))));
                activeSelectedTotal = activeSelectedTotal + Integer.parseInt(activeAmounts.get(i));
              }
              JobListFragment.updateSummary(selected);
              JobListFragment.sumUpText2.setText(String.valueOf(statusCounts[8]));
              JobListFragment.sumUpText3.setText(String.valueOf(amountFormat.format(activeSelectedTotal)));
              selectedLabel.setText(getString(R.string.home_tab_summary_piechart_active));
              summaryValueView.setText(String.valueOf(amountFormat.format(activeSelectedTotal)));
            }

            if (selected.equals("9")) {
              JobListFragment.upcomingItems.clear();
              JobListFragment.historyItems.clear();
              JobListFragment.summaryItems.clear();
              awaitingPaymentSelectedTotal = 0;
              for (int i = 0; i < statusCounts[9]; i++) {
                JobListFragment.upcomingItems.add(new TextHolder(awaitingPaymentNames.get(i)));
                JobListFragment.historyItems.add(new LabelHolder("1"));
                int amt = Integer.parseInt(awaitingPaymentAmounts.get(i));
                JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(amt))));
                awaitingPaymentSelectedTotal = awaitingPaymentSelectedTotal + Integer.parseInt(awaitingPaymentAmounts.get(i));
              }
              JobListFragment.updateSummary(selected);
              JobListFragment.sumUpText2.setText(String.valueOf(statusCounts[9]));
              JobListFragment.sumUpText3.setText(String.valueOf(amountFormat.format(awaitingPaymentSelectedTotal)));
              selectedLabel.setText(getString(R.string.home_tab_summary_piechart_awaiting_payment));
              summaryValueView.setText(String.valueOf(amountFormat.format(awaitingPaymentSelectedTotal)));
            }

            if (selected.equals("10")) {
              JobListFragment.upcomingItems.clear();
              JobListFragment.historyItems.clear();
              JobListFragment.summaryItems.clear();
              paymentSuccessSelectedTotal = 0;
              for (int i = 0; i < statusCounts[10]; i++) {
                JobListFragment.upcomingItems.add(new TextHolder(paymentSuccessNames.get(i)));
                // For status 10 the middle column shows the invoice number, looked up by the task
                // name. It stays empty while the invoice list has not come, or holds no invoice
                // for that job.
                UserSession.CustomerRecord customer = AppConfig.session.customers == null ? null
                    : AppConfig.session.customers.get(paymentSuccessNames.get(i));
                JobListFragment.historyItems.add(new LabelHolder(customer == null ? "" : customer.invNo));
                int amt = Integer.parseInt(paymentSuccessAmounts.get(i));
                JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(amt))));
                paymentSuccessSelectedTotal = paymentSuccessSelectedTotal + Integer.parseInt(paymentSuccessAmounts.get(i));
              }
              JobListFragment.updateSummary(selected);
              JobListFragment.sumUpText2.setText(String.valueOf(statusCounts[10]));
              JobListFragment.sumUpText3.setText(String.valueOf(amountFormat.format(paymentSuccessSelectedTotal)));
              selectedLabel.setText(getString(R.string.home_tab_summary_piechart_payment_success));
              summaryValueView.setText(String.valueOf(amountFormat.format(paymentSuccessSelectedTotal)));
              // Replaces the amount header set at the top of the handler with a fixed text, for
              // this status only. The next tap on any slice sets that header back.
              JobListFragment.summaryText2.setText("เอกสารเลขที่");
            }

            // Codes 11 and 12 follow the standard steps with their own lists and totals.
            if (selected.equals("11")) {
              JobListFragment.upcomingItems.clear();
              JobListFragment.historyItems.clear();
              JobListFragment.summaryItems.clear();
              paymentCancelSelectedTotal = 0;
              for (int i = 0; i < statusCounts[11]; i++) {
                JobListFragment.upcomingItems.add(new TextHolder(paymentCancelNames.get(i)));
                JobListFragment.historyItems.add(new LabelHolder("1"));
                int amt = Integer.parseInt(paymentCancelAmounts.get(i));
                JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(amt))));
                paymentCancelSelectedTotal = paymentCancelSelectedTotal + Integer.parseInt(paymentCancelAmounts.get(i));
              }
              JobListFragment.updateSummary(selected);
              JobListFragment.sumUpText2.setText(String.valueOf(statusCounts[11]));
              JobListFragment.sumUpText3.setText(String.valueOf(amountFormat.format(paymentCancelSelectedTotal)));
              selectedLabel.setText(getString(R.string.home_tab_summary_piechart_payment_cancel));
              summaryValueView.setText(String.valueOf(amountFormat.format(paymentCancelSelectedTotal)));
            }

            if (selected.equals("12")) {
              JobListFragment.upcomingItems.clear();
              JobListFragment.historyItems.clear();
              JobListFragment.summaryItems.clear();
              paymentFailSelectedTotal = 0;
              for (int i = 0; i < statusCounts[12]; i++) {
                JobListFragment.upcomingItems.add(new TextHolder(paymentFailNames.get(i)));
                JobListFragment.historyItems.add(new LabelHolder("1"));
                int amt = Integer.parseInt(paymentFailAmounts.get(i));
                JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(amt))));
                paymentFailSelectedTotal = paymentFailSelectedTotal + Integer.parseInt(paymentFailAmounts.get(i));
              }
              JobListFragment.updateSummary(selected);
              JobListFragment.sumUpText2.setText(String.valueOf(statusCounts[12]));
              JobListFragment.sumUpText3.setText(String.valueOf(amountFormat.format(paymentFailSelectedTotal)));
              selectedLabel.setText(getString(R.string.home_tab_summary_piechart_payment_fail));
              summaryValueView.setText(String.valueOf(amountFormat.format(paymentFailSelectedTotal)));
            }

            if (selected.equals("13")) {
              JobListFragment.upcomingItems.clear();
              JobListFragment.historyItems.clear();
              JobListFragment.summaryItems.clear();
              sendBillSelectedTotal = 0;
              for (int i = 0; i < statusCounts[13]; i++) {
                JobListFragment.upcomingItems.add(new TextHolder(sendBillNames.get(i)));
                JobListFragment.historyItems.add(new LabelHolder("1"));
                int amt = Integer.parseInt(sendBillAmounts.get(i));
                JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(amt))));
                sendBillSelectedTotal = sendBillSelectedTotal + Integer.parseInt(sendBillAmounts.get(i));
              }
              JobListFragment.updateSummary(selected);
              JobListFragment.sumUpText2.setText(String.valueOf(statusCounts[13]));
              JobListFragment.sumUpText3.setText(String.valueOf(amountFormat.format(sendBillSelectedTotal)));
              selectedLabel.setText(getString(R.string.home_tab_summary_piechart_send_bill));
              summaryValueView.setText(String.valueOf(amountFormat.format(sendBillSelectedTotal)));
            }

            if (selected.equals("14")) {
              JobListFragment.upcomingItems.clear();
              JobListFragment.historyItems.clear();
              JobListFragment.summaryItems.clear();
              onProcessSelectedTotal = 0;
              for (int i = 0; i < statusCounts[14]; i++) {
                JobListFragment.upcomingItems.add(new TextHolder(onProcessNames.get(i)));
                JobListFragment.historyItems.add(new LabelHolder("1"));
                int amt = Integer.parseInt(onProcessAmounts.get(i));
                JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(amt))));
                onProcessSelectedTotal = onProcessSelectedTotal + Integer.parseInt(onProcessAmounts.get(i));
              }
              JobListFragment.updateSummary(selected);
              JobListFragment.sumUpText2.setText(String.valueOf(statusCounts[14]));
              JobListFragment.sumUpText3.setText(String.valueOf(amountFormat.format(onProcessSelectedTotal)));
              selectedLabel.setText(getString(R.string.home_tab_summary_piechart_on_process));
              summaryValueView.setText(String.valueOf(amountFormat.format(onProcessSelectedTotal)));
            }

            // Status 15 is the last branch. A label that matches none of the fifteen leaves the
            // lists as they were, although the headers and the centre text were already changed.
            if (selected.equals("15")) {
              JobListFragment.upcomingItems.clear();
              JobListFragment.historyItems.clear();
              JobListFragment.summaryItems.clear();
              approveSelectedTotal = 0;
              for (int i = 0; i < statusCounts[15]; i++) {
                JobListFragment.upcomingItems.add(new TextHolder(approveNames.get(i)));
                JobListFragment.historyItems.add(new LabelHolder("1"));
                int amt = Integer.parseInt(approveAmounts.get(i));
                JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(amt))));
                approveSelectedTotal = approveSelectedTotal + Integer.parseInt(approveAmounts.get(i));
              }
              JobListFragment.updateSummary(selected);
              JobListFragment.sumUpText2.setText(String.valueOf(statusCounts[15]));
              JobListFragment.sumUpText3.setText(String.valueOf(amountFormat.format(approveSelectedTotal)));
              selectedLabel.setText(getString(R.string.home_tab_summary_piechart_approve));
              summaryValueView.setText(String.valueOf(amountFormat.format(approveSelectedTotal)));
            }
          }

          // Called when the chart's highlight is cleared. It restores the centre text, blanks this
          // fragment's labels and rebuilds the per-status rows and totals from the stored
          // counters, without any new request.
          @Override
          public void onNothingSelected() {
            pieChart.setCenterText(getString(R.string.home_tab_summary));
            selectedLabel.setText("");
            summaryValueView.setText("");
            updateLegend();
          }
        });

      }
    });


  }

  /**
   * Fills JobListFragment's three lists with one row per status that has at least one task:
   * localized status name, task count and formatted fee total, in code order 1 to 15. It then
   * writes the overall count and amount texts. It reads only stored counters, so onNothingSelected
   * can call it again at any time.
   */
  private void updateLegend() {

    // Switches the first column header back to the per-status view after any per-job header a tap
    // set.
    JobListFragment.summaryText.setText(getString(R.string.home_tab_summary_status));

    JobListFragment.upcomingItems.clear();
    JobListFragment.historyItems.clear();
    JobListFragment.summaryItems.clear();

    // A status with no tasks gets no row, so the table holds between zero and fifteen rows.
    if (statusCounts[1] != 0) {
      JobListFragment.upcomingItems.add(new TextHolder(getString(R.string.home_tab_summary_piechart_created)));
      JobListFragment.historyItems.add(new LabelHolder(String.valueOf(statusCounts[1])));
      JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(createdTotal))));
    }
    if (statusCounts[2] != 0) {
      JobListFragment.upcomingItems.add(new TextHolder(getString(R.string.home_tab_summary_piechart_notified)));
      JobListFragment.historyItems.add(new LabelHolder(String.valueOf(statusCounts[2])));
      JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(notifiedTotal))));
    }
    if (statusCounts[3] != 0) {
      JobListFragment.upcomingItems.add(new TextHolder(getString(R.string.home_tab_summary_piechart_accepted)));
      JobListFragment.historyItems.add(new LabelHolder(String.valueOf(statusCounts[3])));
      JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(acceptedTotal))));
    }
    if (statusCounts[4] != 0) {
      JobListFragment.upcomingItems.add(new TextHolder(getString(R.string.home_tab_summary_piechart_completed)));
      JobListFragment.historyItems.add(new LabelHolder(String.valueOf(statusCounts[4])));
      JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(completedTotal))));
    }
    if (statusCounts[5] != 0) {
      JobListFragment.upcomingItems.add(new TextHolder(getString(R.string.home_tab_summary_piechart_cancelled)));
      JobListFragment.historyItems.add(new LabelHolder(String.valueOf(statusCounts[5])));
      JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(cancelledTotal))));
    }
    if (statusCounts[6] != 0) {
      JobListFragment.upcomingItems.add(new TextHolder(getString(R.string.home_tab_summary_piechart_inactive)));
      JobListFragment.historyItems.add(new LabelHolder(String.valueOf(statusCounts[6])));
      JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(inactiveTotal))));
    }
    if (statusCounts[7] != 0) {
      JobListFragment.upcomingItems.add(new TextHolder(getString(R.string.home_tab_summary_piechart_issues)));
      JobListFragment.historyItems.add(new LabelHolder(String.valueOf(statusCounts[7])));
      JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(issuesTotal))));
    }
    if (statusCounts[8] != 0) {
      JobListFragment.upcomingItems.add(new TextHolder(getString(R.string.home_tab_summary_piechart_active)));
      JobListFragment.historyItems.add(new LabelHolder(String.valueOf(statusCounts[8])));
      JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(activeTotal))));
    }
    if (statusCounts[9] != 0) {
      JobListFragment.upcomingItems.add(new TextHolder(getString(R.string.home_tab_summary_piechart_awaiting_payment)));
      JobListFragment.historyItems.add(new LabelHolder(String.valueOf(statusCounts[9])));
      JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(awaitingPaymentTotal))));
    }
    if (statusCounts[10] != 0) {
      JobListFragment.upcomingItems.add(new TextHolder(getString(R.string.home_tab_summary_piechart_payment_success)));
      JobListFragment.historyItems.add(new LabelHolder(String.valueOf(statusCounts[10])));
      JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(paymentSuccessTotal))));
    }
    if (statusCounts[11] != 0) {
      JobListFragment.upcomingItems.add(new TextHolder(getString(R.string.home_tab_summary_piechart_payment_cancel)));
      JobListFragment.historyItems.add(new LabelHolder(String.valueOf(statusCounts[11])));
      JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(paymentCancelTotal))));
    }
    if (statusCounts[12] != 0) {
      JobListFragment.upcomingItems.add(new TextHolder(getString(R.string.home_tab_summary_piechart_payment_fail)));
      JobListFragment.historyItems.add(new LabelHolder(String.valueOf(statusCounts[12])));
      JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(paymentFailTotal))));
    }
    if (statusCounts[13] != 0) {
      JobListFragment.upcomingItems.add(new TextHolder(getString(R.string.home_tab_summary_piechart_send_bill)));
      JobListFragment.historyItems.add(new LabelHolder(String.valueOf(statusCounts[13])));
      JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(sendBillTotal))));
    }
    if (statusCounts[14] != 0) {
      JobListFragment.upcomingItems.add(new TextHolder(getString(R.string.home_tab_summary_piechart_on_process)));
      JobListFragment.historyItems.add(new LabelHolder(String.valueOf(statusCounts[14])));
      JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(onProcessTotal))));
    }
    // Status 15 gives the last row, and rows stay in code order because the checks run in
    // sequence.
    if (statusCounts[15] != 0) {
      JobListFragment.upcomingItems.add(new TextHolder(getString(R.string.home_tab_summary_piechart_approve)));
      JobListFragment.historyItems.add(new LabelHolder(String.valueOf(statusCounts[15])));
      JobListFragment.summaryItems.add(new StringHolder(String.valueOf(amountFormat.format(approveTotal))));
    }

    // Receives null, where the tap handler passes the tapped code.
    JobListFragment.updateSummary(null);

    // Total job count leaves out the inactive status (6)
    statusCounts[0] = 0;
    // Index 0 is recomputed from zero on every call, so repeated calls do not add up. Example: 2
    // tasks at code 1, 3 at code 4 and 1 at code 6 give statusCounts[0] = 5.
    for (int m=1; m<16; m++) {
      if (m != 6) {
        statusCounts[0] = statusCounts[0] + statusCounts[m];
      }
    }

    // The amount adds all fifteen totals, inactive included. With the counts above and a fee of
    // 1000 on the inactive task, that 1000 is part of the amount even though the task is not part
    // of the count.
    int statusTotals = createdTotal + notifiedTotal + acceptedTotal + completedTotal + cancelledTotal
        + inactiveTotal + issuesTotal + activeTotal + awaitingPaymentTotal
        + paymentSuccessTotal + paymentCancelTotal + paymentFailTotal + sendBillTotal
        + onProcessTotal + approveTotal;

    // The overall count and amount overwrite whatever a slice tap last wrote into these two texts.
    JobListFragment.sumUpText2.setText(String.valueOf(statusCounts[0]));
    JobListFragment.sumUpText3.setText(String.valueOf(amountFormat.format(statusTotals)));

  }


}
