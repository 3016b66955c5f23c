/*
 * Tests the prescription history screen, reached by searching for a patient, opening the single
 * result's details, optionally uploading images, and then pressing the history button. details()
 * must run before openHistory(), because openHistory() sets the history field that rows() reads.
 * The tests check how prescriptions are grouped under date headers, how an image slider and its
 * page dots depend on the image count, the medical history labels, a reload after an upload, the
 * empty state, and that PatientDetailsRvAdapter clears a recycled row's old content.
 */
package com.brinetec.myappointments.ui.home.navOptions.archive;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinetec.myappointments.AppTestCase;
import com.brinetec.myappointments.R;
import com.brinetec.myappointments.model.dataModels.DataPrescription;
import com.brinetec.myappointments.model.dataModels.DataPrescriptionImages;
import com.brinetec.myappointments.model.dataModels.DataPrescriptionText;
import com.brinetec.myappointments.ui.home.main.MainActivity;
import com.brinetec.myappointments.ui.home.main.SearchActivity;
import com.brinetec.myappointments.ui.home.main.appointments.PatientDetailsActivity;
import com.brinetec.myappointments.ui.home.main.appointments.PatientDetailsRvAdapter;
import com.nex3z.flowlayout.FlowLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class ArchivedPatientDetailsActivityTest extends AppTestCase {

    /**
     * Set by openHistory(); rows() and the visibility checks read it.
     */
    private ArchivedPatientDetailsActivity history;

    /** The details screen of the search result for the text, with the given images uploaded. */
    private PatientDetailsActivity details(String search, int images) throws Exception {
        MainActivity main = loggedInMainScreen();
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchActivity searchActivity = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        EditText field = searchActivity.findViewById(R.id.editText_search);
        field.setText(search);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final RecyclerView results = searchActivity.findViewById(R.id.rv_searchResults);
        // The search must yield exactly one row, so the text passed in has to match a single
        // patient.
        waitFor(() -> rowTexts(results, R.id.text_patient_name).size() == 1);
        results.getChildAt(0).performClick();
        PatientDetailsActivity details = Robolectric.buildActivity(PatientDetailsActivity.class, shadowOf(searchActivity).getNextStartedActivity()).setup().get();
        // Each upload waits for its toast before the next one starts, so uploads do not overlap
        // and they arrive in order.
        for (int i = 0; i < images; i++) {
            // A one-byte image that differs for each index: with images = 2 the bytes are {0} and
            // then {1}.
            final byte[] image = {(byte) i};
            waitForToast("Prescription uploaded.", () -> uploadImage(details, image));
        }
        return details;
    }

    private void openHistory(PatientDetailsActivity details) {
        details.findViewById(R.id.btn_prescriptionHistory).performClick();
        // The history screen is built from the intent that the button recorded, so it gets the
        // details screen's extras.
        history = Robolectric.buildActivity(ArchivedPatientDetailsActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
    }

    /**
     * Lists only the children attached to the RecyclerView, so it sees the rows that are laid out,
     * not every adapter item.
     */
    private List<View> rows() {
        RecyclerView list = history.findViewById(R.id.rv_all_prescriptions);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    private static String text(View row) {
        // Used only on rows expected to be plain TextViews, namely date headers and prescription
        // text; a slider row would fail the cast.
        return ((TextView) row).getText().toString();
    }

    @Test
    public void listsThePrescriptionsByDateWithImagesAndLabels() throws Exception {
        openHistory(details("Kumar", 2));
        // Kumar with two uploads gives six rows: today's header, two text rows and one slider
        // holding both new images, then a header from thirty days back and its text row.
        waitFor(() -> rows().size() == 6);
        // Headers are formatted as dd-MM-yyyy in the US locale, and the expected values are
        // computed from the current date, so the test holds on any day.
        String today = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
        Calendar monthAgo = Calendar.getInstance();
        monthAgo.add(Calendar.DAY_OF_MONTH, -30);
        List<View> rows = rows();
        assertEquals(today, text(rows.get(0)));
        assertEquals("ECG and lipid profile", text(rows.get(1)));
        assertEquals("Aspirin 75 mg once a day", text(rows.get(2)));
        ViewPager slider = rows.get(3).findViewById(R.id.viewPager);
        assertEquals(2, slider.getAdapter().getCount());
        // One page dot for each image when a date has more than one image: two images give two
        // dots.
        assertEquals(2, ((LinearLayout) rows.get(3).findViewById(R.id.pageIndicators)).getChildCount());
        final ImageView firstImage = (ImageView) slider.getChildAt(0);
        // The image loads asynchronously from its media URL, so the test waits for a drawable
        // instead of asserting at once.
        waitFor(() -> firstImage.getDrawable() != null);
        assertEquals(new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(monthAgo.getTime()), text(rows.get(4)));
        assertEquals("Metformin 500 mg twice a day", text(rows.get(5)));

        FlowLayout labels = history.findViewById(R.id.fl_medical_history);
        // The flow layout must hold two labels; the second is checked for its text and for a
        // typeface being set.
        assertEquals(2, labels.getChildCount());
        assertEquals("Hypertension", ((TextView) labels.getChildAt(1)).getText().toString());
        assertNotNull(((TextView) labels.getChildAt(1)).getTypeface());
    }

    @Test
    public void aDateWithOneImageHasNoDotsAndAnEmptyHistoryNoLabels() throws Exception {
        openHistory(details("Sharma", 1));
        // Sharma with one upload gives a header and a slider with a single page, and a single
        // image gets no dots.
        waitFor(() -> rows().size() == 2);
        assertEquals(1, ((ViewPager) rows().get(1).findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(0, ((LinearLayout) rows().get(1).findViewById(R.id.pageIndicators)).getChildCount());
        // With no medical history, the card that holds the labels is GONE.
        assertEquals(View.GONE, history.findViewById(R.id.cv_medical_history).getVisibility());
    }

    @Test
    public void anUploadWhileTheHistoryShowsReloadsIt() throws Exception {
        // With no uploads the history starts at five rows; one upload while it shows must grow it
        // to six, with the new slider at index 3 holding one image.
        PatientDetailsActivity details = details("Kumar", 0);
        openHistory(details);
        waitFor(() -> rows().size() == 5);
        waitForToast("Prescription uploaded.", () -> uploadImage(details, new byte[]{7}));
        waitFor(() -> rows().size() == 6);
        assertEquals(1, ((ViewPager) rows().get(3).findViewById(R.id.viewPager)).getAdapter().getCount());
    }

    /** A row bound again, as the list recycles it, shows only its new item. */
    @Test
    public void aRecycledRowShowsOnlyItsNewItem() {
        DataPrescriptionImages twoImages = new DataPrescriptionImages();
        twoImages.setImagesUrls(Arrays.asList("http://127.0.0.1/media/0", "http://127.0.0.1/media/1"));
        DataPrescriptionImages threeImages = new DataPrescriptionImages();
        threeImages.setImagesUrls(Arrays.asList("http://127.0.0.1/media/0", "http://127.0.0.1/media/1", "http://127.0.0.1/media/2"));
        DataPrescriptionText aspirin = new DataPrescriptionText();
        aspirin.setPrescription("Aspirin 75 mg once a day");
        DataPrescriptionText noText = new DataPrescriptionText();
        PatientDetailsRvAdapter adapter = new PatientDetailsRvAdapter(RuntimeEnvironment.getApplication(),
                Arrays.asList(twoImages, threeImages, aspirin, noText));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        // Binding positions 0 and then 1 to the same holder imitates recycling: first two images,
        // then three.
        RecyclerView.ViewHolder slider = adapter.onCreateViewHolder(parent, DataPrescription.IMAGE);
        adapter.onBindViewHolder(slider, 0);
        adapter.onBindViewHolder(slider, 1);
        ((ViewPager) slider.itemView.findViewById(R.id.viewPager)).setCurrentItem(2);
        // Three dots, not five, show that binding again replaced the earlier indicators instead of
        // adding to them.
        assertEquals(3, ((LinearLayout) slider.itemView.findViewById(R.id.pageIndicators)).getChildCount());

        RecyclerView.ViewHolder text = adapter.onCreateViewHolder(parent, DataPrescription.PRESCRIPTION);
        adapter.onBindViewHolder(text, 2);
        adapter.onBindViewHolder(text, 3);
        // noText has no prescription set, so after aspirin the view must be cleared to empty
        // rather than keep the old text.
        assertEquals("", text(text.itemView.findViewById(R.id.textView_prescription)));
    }

    @Test
    public void noPrescriptionsShowsItsText() throws Exception {
        openHistory(details("Singh", 0));
        // Once the no-prescriptions text is visible, the main looper is idled so that pending
        // main-thread work runs before the list's visibility is checked.
        waitFor(() -> history.findViewById(R.id.text_no_prescriptions).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, history.findViewById(R.id.rv_all_prescriptions).getVisibility());
    }
}
