package com.brinetec.myappointments.ui.home.main;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brinetec.myappointments.R;
import com.brinetec.myappointments.model.dataModels.AppointmentsModel;
import com.brinetec.myappointments.model.dataModels.Result;
import com.brinetec.myappointments.model.preferences.PrefManager;
import com.brinetec.myappointments.model.reterofit.ApiUtils;
import com.brinetec.myappointments.utils.CommonMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Searches the appointments for the typed text and lists what the backend finds.
 */
public class SearchActivity extends AppCompatActivity implements TextView.OnEditorActionListener {

    private final String TAG = getClass().getSimpleName();
    private EditText editTextSearch;
    private SearchResultsRvAdapter adapter;
    private List<Result> results = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        editTextSearch = findViewById(R.id.editText_search);
        editTextSearch.setOnEditorActionListener(this);

        RecyclerView recyclerView = findViewById(R.id.rv_searchResults);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SearchResultsRvAdapter(this, results);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            new CommonMethods().hidesSoftKeyboard(this);
            search(editTextSearch.getText().toString().trim());
            return true;
        }
        return false;
    }

    private void search(String text) {
        HashMap<String, String> body = new HashMap<>();
        body.put("search", text);
        String token = "Token " + new PrefManager(this).getAuthenticationToken();
        ApiUtils.getAPIService().getResults(token, body).enqueue(new Callback<AppointmentsModel>() {
            @Override
            public void onResponse(Call<AppointmentsModel> call, Response<AppointmentsModel> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    onFailure(call, new Exception("HTTP " + response.code()));
                    return;
                }
                results.clear();
                results.addAll(response.body().getResult());
                adapter.notifyDataSetChanged();
                if (results.isEmpty())
                    Toast.makeText(SearchActivity.this, "No appointments found.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<AppointmentsModel> call, Throwable t) {
                Log.e(TAG, "onFailure: ", t);
                Toast.makeText(SearchActivity.this, "Failed to load data, try again after sometime.", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
