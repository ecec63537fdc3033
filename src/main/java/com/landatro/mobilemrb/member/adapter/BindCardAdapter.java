/*
 * Shows ResultCard rows from a list set by setCards or built by setPatient. setPatient parses the
 * patient's card string into cards and passes them to setCards, which stores the list and
 * refreshes. getView formats each card number with FieldValidator.
 */
package com.landatro.mobilemrb.member.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.common.utils.FieldValidator;
import com.landatro.mobilemrb.common.vo.ResultCard;

import java.util.ArrayList;
import java.util.List;

/**
 * A member's bound medical cards: card number and hospital. The list given is shown as it is, so
 * a change the screen makes to it shows after notifyDataSetChanged(). Experience mode shows the
 * demo patient's cards ("patientId|hospitalName" joined by commas).
 */
public class BindCardAdapter extends BaseAdapter {

    private final Context context;
    private List<ResultCard> cards = new ArrayList<ResultCard>();

    public BindCardAdapter(Context context) {
        this.context = context;
    }

    /**
     * Example: "A1|City,B2" gives two cards: A1 at City, and B2 with an empty hospital name. A
     * null patient or an empty card string gives an empty list.
     */
    public void setPatient(Patient patient) {
        List<ResultCard> list = new ArrayList<ResultCard>();
        if (patient != null && !TextUtils.isEmpty(patient.getCardStr())) {
            for (String s : patient.getCardStr().split(",")) {
                String[] parts = s.split("\\|");
                ResultCard card = new ResultCard();
                card.setPatientId(parts[0]);
                card.setHospitalName(parts.length > 1 ? parts[1] : "");
                list.add(card);
            }
        }
        setCards(patient == null ? null : patient.getPid(), list);
    }

    public void setCards(String pid, List<ResultCard> cards) {
        // A null list becomes an empty one, so getCount and getView never see null.
        this.cards = cards == null ? new ArrayList<ResultCard>() : cards;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent, so the layout parameters on the row layout's root are not
            // applied.
            convertView = View.inflate(context, R.layout.item_bind_card, null);
        }
        ResultCard card = cards.get(position);
        ((TextView) convertView.findViewById(R.id.tv_card_no)).setText(FieldValidator.formatPatientId(card.getPatientId()));
        ((TextView) convertView.findViewById(R.id.tv_hospital_name)).setText(card.getHospitalName());
        return convertView;
    }
}
