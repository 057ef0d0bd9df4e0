/*
 * Shows the cities the city service reports as opened and lets the user pick one. onCreate
 * registers this activity as the service's listener and starts the request; the reply arrives in
 * onRequestOpenedCitiesFinish, which either fills the adapter or shows a toast when the list is
 * null. A tap stores the tapped city's id as the selection in the service, sets RESULT_OK and
 * finishes, so callers read the chosen city from the service, not from the result. Each row marks
 * the city equal to the service's selected city. onDestroy removes the listener again.
 */
package com.obrilia.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrilia.app.ArtisansApplication;
import com.obrilia.app.R;
import com.obrilia.app.service.CityService;
import com.quasadex.app.activity.CustomTitleActivity;

import java.util.ArrayList;

/**
 * Lists the opened cities (artisans://citylist); a tap selects the city and returns RESULT_OK,
 * back returns RESULT_CANCELED.
 */
public class CityListActivity extends CustomTitleActivity
        implements CityService.RequestOpenedCitiesListener, AdapterView.OnItemClickListener {

    /**
     * Created in getContentView and used by the finish callback and by onItemClick, so both rely
     * on the content view having been built first.
     */
    private CityAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering before the request means a reply to this request cannot arrive while no
        // listener is attached.
        ArtisansApplication.getCityService().addRequestOpenedCitiesListener(this);
        ArtisansApplication.getCityService().requestOpenedCities();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the service would keep reporting to an activity that no longer exists.
        ArtisansApplication.getCityService().removeRequestOpenedCitiesListener(this);
    }

    @Override
    protected View getMainTitle() {
        View title = LayoutInflater.from(this).inflate(R.layout.title_custom_layout, null);

        View back = title.findViewById(R.id.title_custom_leftbutton1);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing without a choice leaves the result RESULT_CANCELED.
                finish();
            }
        });

        TextView titleText = (TextView) title.findViewById(R.id.title_custom_title);
        titleText.setText(R.string.title_changecity);

        return title;
    }

    @Override
    protected View getContentView() {
        View content = LayoutInflater.from(this).inflate(R.layout.activity_citylist_layout, null);

        ListView list = (ListView) content.findViewById(R.id.city_list);
        // The empty view shows while the adapter has no cities: before the first reply, after a
        // failed one, or when the service returns an empty list.
        list.setEmptyView(content.findViewById(R.id.city_empty));
        mAdapter = new CityAdapter();
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);

        return content;
    }

    @Override
    protected Fragment getContentFragment() {
        // This screen builds its content in getContentView, so it has no fragment.
        return null;
    }

    /**
     * Nothing to show when loading starts; the empty view already covers the wait.
     */
    @Override
    public void onRequestOpenedCitiesStart() {

    }

    @Override
    public void onRequestOpenedCitiesFinish(ArrayList<CityService.City> cities) {
        // Null is how the service reports a failed fetch; the list keeps what it had, which is
        // empty on the first load.
        if (cities == null) {
            Toast.makeText(this, R.string.toast_fetchcitylist, Toast.LENGTH_SHORT).show();
            return;
        }
        mAdapter.setCities(cities);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem returns mCities.get(position), so the position maps straight to the city shown
        // in that row.
        CityService.City city = (CityService.City) mAdapter.getItem(position);
        // Only the id is stored; the caller gets no extras and reads the selection back from the
        // service.
        ArtisansApplication.getCityService().setSelectCity(city.id);
        setResult(RESULT_OK);
        finish();
    }

    private class CityAdapter extends BaseAdapter {

        /**
         * Starts empty, so getCount is 0 and the empty view shows until setCities is called.
         */
        private ArrayList<CityService.City> mCities = new ArrayList<CityService.City>();

        public void setCities(ArrayList<CityService.City> cities) {
            // The service reuses its list, so keep a copy.
            mCities = new ArrayList<CityService.City>(cities);
            // Redrawing the rows also reruns the selected-city check in getView.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mCities.size();
        }

        @Override
        public Object getItem(int position) {
            return mCities.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no ids of their own, so the position stands in for one.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and only its text and mark are reset below, so every field
            // a row shows must be set on each call.
            View root = convertView;
            if (root == null) {
                root = LayoutInflater.from(parent.getContext()).inflate(R.layout.citylist_item_layout, parent, false);
            }

            CityService.City city = mCities.get(position);
            ((TextView) root.findViewById(R.id.city)).setText(city.name);
            // INVISIBLE rather than GONE keeps the mark's space, so rows keep the same layout
            // whether or not they are selected.
            root.findViewById(R.id.city_selected).setVisibility(
                    city.equals(ArtisansApplication.getCityService().getSelectedCity()) ? View.VISIBLE : View.INVISIBLE);

            return root;
        }
    }
}
