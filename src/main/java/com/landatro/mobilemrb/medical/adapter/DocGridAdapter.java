/*
 * Maps one flat position range onto two lists and an optional last cell. Positions below
 * docs.size() are stored documents. The next filePaths.size() positions are picked photos. The
 * final position is the add cell, present only when both editable and self hold. The host fills
 * docs with setDocs and photos with setFilePaths or updateFilePaths. It hears delete taps and the
 * add tap through DocGridListener and must change the lists itself; removeDocAt is the only
 * removal the grid performs.
 */
package com.landatro.mobilemrb.medical.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.common.http.UrlBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A visit's documents as thumbnails: the stored documents (from the server, or the bundled
 * assets in experience mode), then the photos picked but not yet saved, then, while editable, an
 * "add" cell. While editable each document and photo has a delete button.
 */
public class DocGridAdapter extends BaseAdapter {
    /**
     * A document callback carries its grid position, but a photo callback carries its index within
     * the photo list. With 3 documents, the photo at grid position 4 reports index 1.
     */
    public interface DocGridListener {
        void onAddDocClick();

        void onDocDeleted(DocIndex docIndex, int position);

        void onFileDeleted(String filePath, int index);
    }

    private final Context context;
    /**
     * When set, documents load from the bundled assets by their row key instead of from the server
     * address.
     */
    private final boolean experience;
    /**
     * Only decides, together with editable, whether the add cell exists; delete buttons follow
     * editable alone.
     */
    private final boolean self;
    private boolean editable;
    private DocGridListener docGridListener;
    private final List<DocIndex> docs = new ArrayList<>();
    private final List<String> filePaths = new ArrayList<>();

    public DocGridAdapter(Context context, boolean experience, boolean self) {
        this.context = context;
        this.experience = experience;
        this.self = self;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        notifyDataSetChanged();
    }

    public void setDocGridListener(DocGridListener docGridListener) {
        this.docGridListener = docGridListener;
    }

    public void setDocs(ArrayList<DocIndex> docIndexes) {
        docs.clear();
        if (docIndexes != null) {
            docs.addAll(docIndexes);
        }
        notifyDataSetChanged();
    }

    public void removeDocAt(int position) {
        docs.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Replaces the photos without redrawing; updateFilePaths is the variant that also notifies the
     * view.
     */
    public void setFilePaths(ArrayList<String> paths) {
        filePaths.clear();
        if (paths != null) {
            filePaths.addAll(paths);
        }
    }

    public void updateFilePaths(ArrayList<String> paths) {
        setFilePaths(paths);
        notifyDataSetChanged();
    }

    private boolean hasAddCell() {
        return editable && self;
    }

    @Override
    public int getCount() {
        // Example: 2 documents, 3 photos, editable and self gives 6 cells; with editable off it
        // gives 5.
        return docs.size() + filePaths.size() + (hasAddCell() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        if (position < docs.size()) {
            return docs.get(position);
        }
        // The add cell's position, and any position past it, maps to null.
        return position - docs.size() < filePaths.size() ? filePaths.get(position - docs.size()) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_doc_grid, parent, false);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.iv_doc);
        TextView name = (TextView) convertView.findViewById(R.id.tv_doc_name);
        View delete = convertView.findViewById(R.id.ib_doc_delete);
        // A recycled view may still carry the add cell's whole-cell click; clearing it leaves only
        // the add cell tappable as a whole.
        convertView.setOnClickListener(null);
        // The add branch below hides the button again, so only documents and photos show it, and
        // only while editable.
        delete.setVisibility(editable ? View.VISIBLE : View.GONE);
        if (position < docs.size()) {
            final DocIndex doc = docs.get(position);
            name.setText(doc.getReportName());
            String url = experience ? "file:///android_asset/" + doc.getDocRowkey() : UrlBuilder.getDocImageUrl(doc);
            Glide.with(context).load(url).error(R.drawable.default_thumail).into(image);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (docGridListener != null) {
                        docGridListener.onDocDeleted(doc, position);
                    }
                }
            });
        } else if (position - docs.size() < filePaths.size()) {
            // This index is relative to filePaths, and it is the value that onFileDeleted
            // receives.
            final int index = position - docs.size();
            final String path = filePaths.get(index);
            name.setText("");
            Glide.with(context).load(new File(path)).into(image);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (docGridListener != null) {
                        docGridListener.onFileDeleted(path, index);
                    }
                }
            });
        } else {
            name.setText("添加");
            delete.setVisibility(View.GONE);
            Glide.clear(image); // a recycled photo tile's load would land on the add tile
            image.setImageResource(R.drawable.add_doc);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (docGridListener != null) {
                        docGridListener.onAddDocClick();
                    }
                }
            });
        }
        return convertView;
    }
}
