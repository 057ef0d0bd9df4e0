/*
 * Keeps an ordered list of fragment tags for each numbered group plus a focused group index, and
 * saves them to and restores them from a Bundle. The constructor reads "group_count", one string
 * list per index keyed "0", "1" and so on, and "focused"; onSaveInstanceState writes the same
 * keys, so the two must change together. Groups are created on demand and never removed.
 */
package com.quasadex.app.widget;

import android.os.Bundle;

import java.util.ArrayList;

public class FragmentHost {

    private ArrayList<ArrayList<String>> mContainer;
    /**
     * -1 until set or restored.
     */
    private int mFocused = -1;

    public FragmentHost(Bundle savedInstanceState) {
        if(savedInstanceState != null){
            int count = savedInstanceState.getInt("group_count",0);
            mContainer = new ArrayList<ArrayList<String>>(count);
            for(int i=0;i<count;++i)
                mContainer.add( savedInstanceState.getStringArrayList(String.valueOf(i)) );
            mFocused = savedInstanceState.getInt("focused",-1);
        } else
            mContainer = new ArrayList<ArrayList<String>>(0);

    }
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("group_count",mContainer.size());
        for(int i=0;i<mContainer.size();++i)
            outState.putStringArrayList( String.valueOf(i),mContainer.get(i) );
        outState.putInt("focused",mFocused);
    }

    public void pushFragment(int group,String who){
        // Grows the group list up to the index: pushing to group 2 on an empty host creates groups
        // 0, 1 and 2.
        while(mContainer.size() <= group ){
            mContainer.add(new ArrayList<String>());
        }
        ArrayList<String> fragmentlist = mContainer.get(group);
        if(!fragmentlist.contains(who))
            fragmentlist.add(who);
    }
    public void popFragment(int group){
        if(mContainer.size() <= group)
            return ;
        ArrayList<String> fragmentlist = mContainer.get(group);
        if( fragmentlist.size() == 0){
            return;
        }
        // Removes the most recently pushed tag; an unknown group or an empty one is left as is.
        fragmentlist.remove(fragmentlist.size()-1);
    }

    public void setFocused(int focused){
        mFocused = focused;
    }
    public int getFocused(){
        return mFocused;
    }

    public int getGroupCount(){
        return mContainer.size();
    }

    /**
     * Returns the stored list itself, so changes to it change the host; null past the last group.
     */
    public ArrayList<String> getFragmentTagsByIndex(int index){
        if(mContainer.size() <= index){
            return null;
        }
        return mContainer.get(index);
    }



}
