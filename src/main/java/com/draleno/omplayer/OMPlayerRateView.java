/*
 * Shows a list of playback rates in a popup layout and reports the one the user taps.
 * setVideoRateList fills the list, RateAdapter draws each entry as a RateItemView, and mClickPos
 * marks which row is drawn selected and bold. A tap sends the entry to the Callback, moves
 * mClickPos and redraws the rows.
 */
package com.draleno.omplayer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class OMPlayerRateView extends RelativeLayout {
  private Context mContext;
  private Callback mCallback;
  private ListView mListView;
  private RateAdapter mAdapter;

  private ArrayList<OMPlayerRate> mList;
  /**
   * Position of the highlighted row; -1 highlights none.
   */
  private int mClickPos = -1;

  public interface Callback {
    void onRateSelect(OMPlayerRate rate);
  }

  public OMPlayerRateView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  public OMPlayerRateView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public OMPlayerRateView(Context context) {
    super(context);
    init(context);
  }

  private void init(Context context) {
    mContext = context;
    mList = new ArrayList<>();
    LayoutInflater.from(mContext).inflate(R.layout.player_rate_popup_view, this);
    mListView = (ListView) findViewById(R.id.rate_options_tc);
    mListView.setDivider(null); // 去掉分割线
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The callback fires only for a non-empty list, but the highlight moves on every tap.
        if (mCallback != null && mList != null && mList.size() > 0) {
          OMPlayerRate item = mList.get(position);
          if (item != null) {
            mCallback.onRateSelect(item);
          }
        }
        mClickPos = position;
        mAdapter.notifyDataSetChanged();
      }
    });

    mAdapter = new RateAdapter();
    mListView.setAdapter(mAdapter);
  }

  public void setCallback(Callback callback) {
    mCallback = callback;
  }

  /**
   * Copies the entries into the view's own list, so later changes to the caller's list show only
   * after another call.
   */
  public void setVideoRateList(List<OMPlayerRate> list) {
    mList.clear();
    mList.addAll(list);
    if (mAdapter != null) {
      mAdapter.notifyDataSetChanged();
    }
  }

  public void setDefaultSelectedRate(int index) {
    // A negative index selects the first row, e.g. -1 gives 0; an index past the end matches no
    // row, so nothing is highlighted.
    mClickPos = index < 0 ? 0 : index;
    mAdapter.notifyDataSetChanged();
  }

  class RateItemView extends RelativeLayout {

    private TextView mRateItem = null;

    public RateItemView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      init(context);
    }

    public RateItemView(Context context, AttributeSet attrs) {
      super(context, attrs);
      init(context);
    }

    public RateItemView(Context context) {
      super(context);
      init(context);
    }

    private void init(Context context) {
      LayoutInflater.from(context).inflate(R.layout.player_rate_item_view, this);
      mRateItem = (TextView) findViewById(R.id.player_rate_item_tc);
    }

    public void setRateName(String name) {
      mRateItem.setText(name);
    }

    /**
     * Changes only the text view, bolding the selected label, rather than this layout's own state.
     */
    @Override
    public void setSelected(boolean selected) {
      mRateItem.setSelected(selected);
      mRateItem.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }
  }

  class RateAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      return mList.size();
    }

    @Override
    public Object getItem(int position) {
      // Returns the position, not the rate entry; rows read mList directly.
      return position;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Rows are recycled, so the selection is cleared before the saved position is marked again.
      RateItemView view = (RateItemView) convertView;
      if (view == null) {
        view = new RateItemView(mContext);
      }
      view.setSelected(false);
      view.setRateName(mList.get(position).name);
      if (mClickPos == position) {
        view.setSelected(true);
      }
      return view;
    }
  }
}
