/*
 * Lists the report names and opens the matching report screen on a tap. The two arrays are paired
 * by index, so reportNames[i] opens reportActivities[i].
 */
package com.dornevia.jchavez17.smarttrack;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/*
*  List of the report screens.
* */
public class ReportsActivity extends Inheritance {

    /**
     * Must keep the same length and order as reportActivities: the list position indexes both, so
     * position 8, "Bitácora", opens LogActivity.
     */
    String[] reportNames = {"Historial", "Odómetro", "Velocidad", "Paradas", "Temperatura",
            "Tiempos", "Ruta", "Zonas", "Bitácora"};
    Class<?>[] reportActivities = {HistoryActivity.class, OdometerActivity.class, SpeedActivity.class,
            StopsActivity.class, TemperatureActivity.class, TimeActivity.class, RouteActivity.class,
            ZonesActivity.class, LogActivity.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);
        initNavigationToolBar();

        ListView reportsListView = findViewById(R.id.reportsListView);
        reportsListView.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, reportNames));
        reportsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A name added without a matching class would make this index throw
                // ArrayIndexOutOfBoundsException.
                startActivity(new Intent(ReportsActivity.this, reportActivities[position]));
            }
        });
    }

    @Override
    String activityName() {
        return "reports";
    }
}
