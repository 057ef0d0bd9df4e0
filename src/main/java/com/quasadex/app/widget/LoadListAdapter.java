/*
 * A list adapter for paged data: it holds the loaded items and, until the end is set, one extra
 * last row that is a loading row or, after a failed request, an error row. Drawing the loading row
 * calls requestNewdata, which calls the subclass's startRequestData only when no request is in
 * flight. The subclass reports through finishRequestData, which appends items or switches to the
 * error row and refreshes. Tapping the error row requests again. Subclasses draw items in
 * getItemView, and each view's tag (LOADING, ERROR or null) tells getView what kind a recycled
 * view is.
 */
package com.quasadex.app.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quasadex.app.R;

import java.util.ArrayList;

/**
 * 分页加载的列表适配器，未结束时在末尾显示加载中或错误项
 */
public abstract class LoadListAdapter extends BaseAdapter {
    private static final String TAG = "LoadListAdapter";
    private final static boolean DEBUG = true;
	/**
	 * Marker objects compared by identity to tell the last row from items.
	 */
	private static final Object LOADING = new Object();
	private static final Object ERROR = new Object();
	protected Context context;

	private ArrayList<Object> data = new ArrayList<Object>();
	private boolean isEnd = false;
	private boolean isLoading = false;
	private boolean needRetry = false;
	
	public LoadListAdapter(Context context){
		this.context = context;
	}
	
	@Override
	public int getCount() {
		// With 20 items and more to come this gives 21 rows, row 20 being the loading or error
		// row.
		return isEnd?data.size():data.size()+1;
	}
	@Override
	public Object getItem(int position) {
		if( isEnd == false && position == getCount()-1 ){// load or error
			return needRetry ? ERROR : LOADING;
		}
		else{ // content
			return data.get(position);
		}
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object obj = getItem(position);

        View view;
		if( convertView == null ){
			if( obj == LOADING){
				view = getLoadingView();
				view.setTag(LOADING);
				// A request starts when the loading row is first drawn, that is when the list
				// reaches its end.
				requestNewdata();
			} else if( obj == ERROR ){
				view = getErrorView();
				view.setTag(ERROR);
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						requestNewdata();
						// requestNewdata has cleared needRetry, so the refresh redraws this row as
						// the loading row.
						notifyDataSetChanged();
					}
				});
			}else{
				view = getItemView(null,obj);
				view.setTag(null);
			}
		} else {
			view = convertView;
			Object tag = view.getTag();
			if( obj == LOADING){
				// Called on every bind of the loading row; the isLoading check in requestNewdata
				// keeps it to one request.
				requestNewdata();
				if( tag != LOADING ){
					view = getLoadingView();
					view.setTag(LOADING);
				}
			} else if( obj == ERROR ){
				if( tag != ERROR ){
					view = getErrorView();
					view.setTag(ERROR);
					view.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							requestNewdata();
							notifyDataSetChanged();
						}
					});
				}
			}else{
				// A recycled loading or error view is not handed to getItemView; it gets null and
				// builds a fresh item view.
				if( tag != null ){
					view = null;
				}
				view = getItemView(view, obj);
				view.setTag(null);
			}
		}
		return view;
	}
	
	protected View getLoadingView(){
        LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(R.layout.load_listadapter_item_loading_layout,null,false);
	}
	
	protected View getErrorView(){
        LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(R.layout.load_listadapter_item_error_layout,null,false);
	}

	private void appendData(ArrayList<Object> newdata){
		data.addAll(newdata);
		notifyDataSetChanged();
	}
	
	private void requestNewdata(){
		if( isLoading == false ){
			isLoading = true;
			needRetry = false;
			startRequestData();
		}
	}
	
	/**
	 * 当需要获取数据时被调用
	 */
	protected abstract void startRequestData();

	protected abstract void abortRequestData();

    /**
     * 当需要加载的数据到达时调用
     */
	public void finishRequestData(boolean result, ArrayList<Object> newdata){
		if(DEBUG){
			Log.d(TAG,"finishRequestData result="+result+" data="+(newdata==null?0:newdata.size()));
		}
		
		isLoading = false;
		// result false sets needRetry so the last row becomes the error row; true with null data
		// only refreshes.
		needRetry = !result;
		if( result == true && newdata != null ){
			appendData(newdata);
		}else{// error
			notifyDataSetChanged();
		}
	}
	
	/**
	 * 设置isend,不调用通知
	 * @param isend 
	 */
	public void setIsEnd(boolean isend){
		// Without a refresh, the row count changes only at the next notifyDataSetChanged.
		setIsEnd(isend,false);
	}
	/**
	 * 设置isend,并选择是否调用通知
	 * @param isend
	 * @param needRefresh
	 */
	public void setIsEnd(boolean isend,boolean needRefresh){
		// true removes the extra last row, so getCount equals the item count.
		this.isEnd = isend;
		if(needRefresh){
            notifyDataSetChanged();
        }
	}
	
	/**
	 * 重置所有状态
	 */
	public void reset(){
		isEnd = false;
		// A request already running is aborted, so its result cannot reach the cleared list.
		if( isLoading ){
			abortRequestData();
		}
		isLoading = false;
		needRetry = false;
		
		data.clear();
		
		notifyDataSetChanged();
	}
	
	/**
	 * Does nothing here.
	 */
	public void close(){
	}

	
	
	/**
	 * 界面渲染和点击事件由继承类重写实现
	 */
	protected abstract View getItemView(View convertView, Object data);

}
