/*
 * Feeds a list of AgreementVo items to a list widget, showing each item's AGREEMENT_NAME in a row
 * inflated from item_agreement. getView reuses a recycled row when one is passed in, and keeps
 * that row's TextView in a Holder stored as the row's tag, so findViewById runs only once per row.
 */
package com.lenovo.expressbrother.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.vo.AgreementVo;

import java.util.ArrayList;

public class AgreementAdapter extends BaseAdapter {
    private Context context;
    /**
     * This is the caller's list itself, not a copy. It must be non-null, because getCount and
     * getItem call it directly.
     */
    private ArrayList<AgreementVo> agreementVos;

    public AgreementAdapter(Context context, ArrayList<AgreementVo> agreementVos) {
        super();
        this.context = context;
        this.agreementVos = agreementVos;
    }

    @Override
    public int getCount() {
        return agreementVos.size();
    }

    @Override
    public Object getItem(int position) {
        return agreementVos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A null convertView means there is no row to recycle, so one is inflated and its text
        // view is cached in the tag. Otherwise the tag set here on an earlier call already holds
        // that row's Holder.
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_agreement, null);
            holder.itemAgreementText = (TextView) convertView.findViewById(R.id.item_agreement_text);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        AgreementVo agreementVo = (AgreementVo) getItem(position);
        holder.itemAgreementText.setText(agreementVo.getAGREEMENT_NAME());
        return convertView;
    }

    class Holder {
        TextView itemAgreementText;
    }
}
