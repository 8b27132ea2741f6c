/*
 * Shows the client's vehicle list in a CustomRecyclerView and returns the chosen one. The adapter
 * reads vehicles directly, placing them at positions starting from 0. It adds the base adapter's
 * item count and leaves view types other than 0 to the base adapter. A tap finishes the screen
 * with the plate.
 */
package net.melronex.charterchecklist.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.checklist.Vehicle;
import app.checklist.api.CheckinClient;

import java.util.ArrayList;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.charterchecklist.R;

/**
 * Lists the vehicles of the manager's password login. A tap returns the vehicle's license plate
 * under the "vehicle" extra with RESULT_OK; back returns nothing.
 */
public class VehiclesActivity extends BaseChecklistActivity {
    private ArrayList<Vehicle> vehicles;

    /**
     * Only view type 0 is a vehicle row, and its position is used directly as the index into
     * vehicles.
     */
    public class VehicleAdapter extends CustomRecyclerView.HeaderFooterAdapter<CustomRecyclerView.SimpleViewHolder> {

        private LayoutInflater inflater;

        public VehicleAdapter() {
            inflater = LayoutInflater.from(VehiclesActivity.this);
        }

        @Override
        public void onBindViewHolder(CustomRecyclerView.SimpleViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                Vehicle vehicle = vehicles.get(position);

                holder.itemView.<TextView>findViewById(R.id.vehicles_plate).setText(vehicle.licensePlate);
                holder.itemView.<TextView>findViewById(R.id.vehicles_model).setText(vehicle.model);
            }
        }

        @Override
        public CustomRecyclerView.SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CustomRecyclerView.SimpleViewHolder holder = super.onCreateViewHolder(parent, viewType);

            // Any other view type keeps the holder that the base adapter created.
            if (viewType == 0) {
                holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_vehicle_item, parent, false));
            }

            return holder;
        }

        @Override
        public int getItemCount() {
            // Vehicle rows plus whatever rows the base adapter counts itself.
            return vehicles.size() + super.getItemCount();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vehicles);

        setupHeader();

        // vehicles is null when the login answer had no vehicle array; the list is then empty.
        vehicles = CheckinClient.getInstance().vehicles != null ? CheckinClient.getInstance().vehicles : new ArrayList<>();

        CustomRecyclerView vehiclesList = findViewById(R.id.vehicles_list);
        // The adapter reads vehicles, so vehicles must be set before this line.
        vehiclesList.setAdapter(new VehicleAdapter());

        LinearLayoutManager llm = new LinearLayoutManager(VehiclesActivity.this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        vehiclesList.setLayoutManager(llm);

        vehiclesList.setOnItemClickListener(this::onVehicleClick);
    }

    private void onVehicleClick(View v, int position) {
        Intent data = new Intent();
        // The click position indexes vehicles the same way onBindViewHolder does.
        data.putExtra("vehicle", vehicles.get(position).licensePlate);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    public void onBackClick(View v) {
        hideKeyboard();
        finish();
    }
}
