package net.valdeza.turunjoukkoliikenne.activities.ui.serviceinfo;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.api.WebServiceCache;

import net.valdeza.turunjoukkoliikenne.R;

/**
 * Lets the user tick the alert subjects to follow (the "tags_subjects" values of the cached
 * alerts.json). Every tick is stored at once in WebServiceCache under "srvInfoSelections", which
 * the "own" alerts tab reads when it resumes.
 */
public class ServiceInfoManageSubjectsActivity extends AppCompatActivity {

    static final String SELECTIONS_KEY = "srvInfoSelections";

    private final ArrayList<String> selections = new ArrayList<>();
    private SubjectListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_info_manage_subjects);

        Object stored = WebServiceCache.getInstance().getObject(SELECTIONS_KEY);
        if (stored instanceof List) {
            for (Object item : (List<?>) stored) {
                selections.add(String.valueOf(item));
            }
        }

        adapter = new SubjectListAdapter(this::toggleSubject,
                Collections.singletonList("tags_subjects"), selections);
        RecyclerView list = findViewById(R.id.subjects_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        EditText search = findViewById(R.id.subjects_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        Button done = findViewById(R.id.subjects_done);
        done.setOnClickListener(v -> finish());
    }

    private void toggleSubject(String key) {
        if (!selections.remove(key)) {
            selections.add(key);
        }
        WebServiceCache.getInstance().putObject(SELECTIONS_KEY, new ArrayList<>(selections));
        adapter.notifyDataSetChanged();
    }
}
