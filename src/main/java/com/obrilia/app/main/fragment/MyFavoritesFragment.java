/*
 * Lists the artisans the user has marked as favorites in a paged list and opens an artisan's
 * detail screen when a row is tapped. onCreateView inflates the list and its empty view and
 * registers the fragment as click listener; onActivityCreated then creates the adapter and
 * attaches it. The adapter builds each page request from its start offset, parses replies into
 * Artisan objects, and binds each to a row with picture, name, stars, sex icon, work age and
 * regions. Its reset rewinds the offset to zero before the base reset and is called from
 * onDestroy.
 */
package com.obrilia.app.main.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrilia.app.Constants;
import com.obrilia.app.R;
import com.obrilia.app.model.Artisan;
import com.obrilia.widget.NetworkListAdapter;
import com.obrilia.widget.PowerView;
import com.quasadex.app.httpservice.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFavoritesFragment extends Fragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "MyFavoritesFragment";
    private ListView mList;
    private FavoriteListAdapter mArtisanListAdapter;
    public MyFavoritesFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mArtisanListAdapter = new FavoriteListAdapter(getActivity());
        mList.setAdapter(mArtisanListAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.module_artisanlist_layout, container, false);
        mList = (ListView) root.findViewById(R.id.artisan_list);
        View empty = root.findViewById(R.id.artisan_empty);
        mList.setEmptyView(empty);
        mList.setOnItemClickListener(this);
        // On first creation the adapter field is still null here, so the list really gets its
        // adapter in onActivityCreated.
        mList.setAdapter(mArtisanListAdapter);
        return root;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions count header views, so they are subtracted to index the adapter. Example: one
        // header and a tap at position 3 reads adapter item 2.
        int index = position - mList.getHeaderViewsCount();
        Object item = mArtisanListAdapter.getItem(index);
        if(item != null && item instanceof Artisan) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("artisans://detail?aid="+((Artisan)item).aid));
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mArtisanListAdapter != null) {
            mArtisanListAdapter.reset();
        }
    }

    private class FavoriteListAdapter extends NetworkListAdapter {
        private int nextStartIndex = 0;
        private DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        public FavoriteListAdapter(Context context) {
            super(context);
        }

        @Override
        public void reset() {
            // The offset is zeroed before the base reset so the next request starts again at
            // start=0.
            nextStartIndex = 0;
            super.reset();
        }

        @Override
        protected HttpRequest getHttpRequest() {
            String pageParam = "?start="+nextStartIndex;
            // Example: nextStartIndex 15 gives a URL ending in
            // "/favorite/myfavorites.json?start=15"; no uid is sent.
            return new HttpRequest.Builder().setType(HttpRequest.TYPE_GET).setUrl(Constants.HOST + "/favorite/myfavorites.json"+pageParam).setCacheTime(HttpRequest.CACHE_NEVER).build();
        }

        @Override
        protected ArrayList<Object> parseData(JSONObject data) {
            ArrayList<Object> newdata = new ArrayList<Object>();
            // Same parse rules as the reviews list: all records must parse before the end flag and
            // offset change, otherwise null is returned and the offset kept.
            int oldNextStart = nextStartIndex;
            try {
                boolean isEnd = data.getBoolean("end");
                int nextStart = data.getInt("nextStart");
                JSONArray records = data.getJSONArray("records");
                int length = records.length();
                for(int i=0;i<length;i++) {
                    JSONObject item = records.getJSONObject(i);
                    newdata.add(new Artisan(item));
                }
                setIsEnd(isEnd);
                nextStartIndex = nextStart;
                return newdata;
            } catch (Exception e) {
                e.printStackTrace();
                setIsEnd(false);
                nextStartIndex = oldNextStart;
            }
            return null;
        }

        @Override
        protected View getItemView(View view, Object data) {
            View item;
            if(view == null) {
                // Rows are inflated from the fragment's activity; a recycled row is reused without
                // re-inflating.
                item = LayoutInflater.from(MyFavoritesFragment.this.getActivity()).inflate(R.layout.artisanlist_item_layout, null, false);
            } else {
                item = view;
            }

            if(data instanceof Artisan) {
                Artisan artisan = (Artisan)data;
                ImageView icon = (ImageView)item.findViewById(R.id.artisan_pic);
                ImageLoader.getInstance().displayImage(artisan.pic, icon, options);
                TextView name = (TextView)item.findViewById(R.id.artisan_name);
                name.setText(artisan.name);
                PowerView power = (PowerView)item.findViewById(R.id.artisan_power);
                power.setPower(artisan.star);
                ImageView sex = (ImageView)item.findViewById(R.id.artisan_sex);
                // isMale picks between the male and female icons; there is no third icon.
                sex.setImageResource(artisan.isMale()?R.drawable.icon_male:R.drawable.icon_female);
                TextView workage = (TextView)item.findViewById(R.id.artisan_workage);
                // Every "%s" in the work_age string is replaced with the work age; example: 5
                // turns "%s" into "5".
                workage.setText(MyFavoritesFragment.this.getResources().getString(R.string.work_age).replace("%s", String.valueOf(artisan.workAge)));
                TextView regions = (TextView)item.findViewById(R.id.artisan_desc);
                regions.setText(artisan.getRegions());
            }
            return item;
        }
    }
}
