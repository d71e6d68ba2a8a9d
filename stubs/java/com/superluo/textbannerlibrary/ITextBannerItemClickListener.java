// Stand-in for the item click callback of a modified TextBannerView library (com.superluo.textbannerlibrary),
// which no Maven registry serves; this copy reports the tapped notice itself.
package com.superluo.textbannerlibrary;

import com.superluo.textbannerlibrary.vo.MessageVo;

public interface ITextBannerItemClickListener {

    /**
     * @param data     the notice shown when the banner was tapped
     * @param position its index in the banner
     */
    void onItemClick(MessageVo data, int position);
}
