/*
 * Stand-in for a card held to the phone's NFC antenna, as the Tag a tag intent carries and the
 * tag technology's link to it. tag() gives that Tag with its technology list: NfcB (with
 * application data and protocol info, as an ID card shows itself), or NfcA only. Technology, a
 * shadow of android.nfc.tech.BasicTagTechnology, keeps Robolectric's connect, isConnected and
 * close and adds transceive: on a connected technology each command goes to the card (an IdCard)
 * as one APDU and the card's answer comes back whole.
 */
package sdkstubs;

import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBasicTagTechnology;

public class NfcTag {
    private static final Map<Tag, IdCard> CARDS = new HashMap<>();

    /** The Tag of a tag intent for this card: an NfcB tag, or (nfcB false) a tag with NfcA only. */
    public static Tag tag(IdCard card, boolean nfcB) {
        Bundle extras = new Bundle();
        if (nfcB) {
            extras.putByteArray(NfcB.EXTRA_APPDATA, new byte[4]);
            extras.putByteArray(NfcB.EXTRA_PROTINFO, new byte[] {0, (byte) 0x81, 0x71});
        }
        Tag tag = Tag.createMockTag(Arrays.copyOf(card.dn, 4), new int[] {nfcB ? TagTechnology.NFC_B : TagTechnology.NFC_A},
                new Bundle[] {extras}, 0);
        CARDS.put(tag, card);
        return tag;
    }

    @Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
    public static class Technology extends ShadowBasicTagTechnology {
        @RealObject private TagTechnology technology;

        @Implementation
        protected byte[] transceive(byte[] data, boolean raw) {
            if (!isConnected()) throw new IllegalStateException("Call connect() first!");
            return CARDS.get(technology.getTag()).apdu(data);
        }

        @Resetter
        public static void reset() {
            CARDS.clear();
        }
    }
}
