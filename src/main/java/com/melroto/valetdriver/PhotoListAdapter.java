/*
 * Binds a list of PhotoEntry items to thumbnail rows built from the given layout, loading each
 * entry's photo URL at childWidth. Taps are forwarded to clickHandler as a message whose obj is
 * the tapped entry. getView also writes a 1-based number into each entry, taken from the position
 * at which it was last drawn.
 */
package com.melroto.valetdriver;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.melroto.valetdriver.data.PhotoEntry;
import com.melroto.valetdriver.widget.LoadImageUrlNew;
import com.melroto.valetdriver.widget.myLog;

import java.util.List;

public class PhotoListAdapter extends BaseAdapter {
    String TAG = PhotoListAdapter.class.getSimpleName();
    Context context;
    int layout;
    List<PhotoEntry> list;
    LayoutInflater inf;
    int childWidth;
    Handler clickHandler;

    /**
     * The list is held by reference, so changes to it appear after notifyDataSetChanged.
     * childWidth is passed to the image loader as its width argument.
     */
    public PhotoListAdapter(Context _context, int _layout, List<PhotoEntry> _list, int _childWidth, Handler _clickHandler) {
        this.context = _context;
        this.layout = _layout;
        this.list = _list;
        this.childWidth = _childWidth;
        this.clickHandler = _clickHandler;
        inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }


    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids move when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a missing view is inflated; a recycled convertView gets this position's photo and
        // click target too.
        if (convertView == null) {
            convertView = inf.inflate(layout, null);
        }

        final PhotoEntry row = ((PhotoEntry) getItem(position));
        // Writes a 1-based index back into the entry each time its row is drawn; for example,
        // position 0 becomes "1".
        row.setPhotoIdx(String.valueOf(position + 1));

        ImageView thumbImg = convertView.findViewById(R.id.complete_valet_driver_photo_row_img);

        // Only non-empty URLs that Common.isValidUrl accepts start a load. A load failure is
        // printed and shown as a toast instead of being thrown.
        if (!TextUtils.isEmpty(row.getPhotoUrl()) && Common.isValidUrl(row.getPhotoUrl())) {
            try {
                new LoadImageUrlNew(context).load(row.getPhotoUrl(), thumbImg, null, childWidth, null);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        // A new listener is set on every bind, so a recycled image view reports the entry now at
        // its position. message.what is always 0.
        thumbImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog.d(TAG, "*** onClick: "+v.getId());
                if (clickHandler != null) {
                    Message message = new Message();
                    message.what = 0;
                    message.obj = row;
                    clickHandler.sendMessage(message);
                }
            }
        });


        return convertView;
    }


}
