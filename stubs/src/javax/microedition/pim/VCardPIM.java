// Stand-in for a device's PIM store (JSR-75), which MicroEmulator 2.0.4 lacks: a read-only contact
// list read from a vCard file (system property pim.contacts, default stubs/contacts.vcf), with the
// fields DaltaLio reads: FN, NICKNAME, ORG (its first part) and TEL with the types PREF, MSG, CELL,
// HOME, FAX, PAGER and OTHER (vCard 2.1 "TEL;CELL;PREF:" or 3.0 "TEL;TYPE=cell,pref:").
package javax.microedition.pim;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class VCardPIM extends PIM {
    public PIMList openPIMList(int listType, int mode) throws PIMException {
        if (listType != CONTACT_LIST || mode != READ_ONLY) {
            throw new PIMException("only the contact list, read-only");
        }
        File file = new File(System.getProperty("pim.contacts", "stubs/contacts.vcf"));
        try {
            return new Contacts(parse(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new PIMException("cannot read " + file + ": " + e);
        }
    }

    private static final String[] TYPES = {"PREF", "MSG", "CELL", "HOME", "FAX", "PAGER", "OTHER"};
    private static final int[] ATTRS = {Contact.ATTR_PREFERRED, Contact.ATTR_SMS, Contact.ATTR_MOBILE,
            Contact.ATTR_HOME, Contact.ATTR_FAX, Contact.ATTR_PAGER, Contact.ATTR_OTHER};

    static List<Card> parse(List<String> lines) {
        List<String> unfolded = new ArrayList<String>();
        for (String line : lines) {
            if ((line.startsWith(" ") || line.startsWith("\t")) && !unfolded.isEmpty()) {
                unfolded.set(unfolded.size() - 1, unfolded.get(unfolded.size() - 1) + line.substring(1));
            } else {
                unfolded.add(line);
            }
        }
        List<Card> cards = new ArrayList<Card>();
        Card card = null;
        for (String line : unfolded) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String[] params = line.substring(0, colon).split(";");
            String name = params[0].toUpperCase(), value = line.substring(colon + 1).trim();
            if (name.equals("BEGIN") && value.equalsIgnoreCase("VCARD")) {
                card = new Card();
            } else if (name.equals("END") && card != null) {
                cards.add(card);
                card = null;
            } else if (card != null) {
                int attrs = 0;
                for (int i = 1; i < params.length; i++) {
                    String p = params[i].toUpperCase();
                    for (String type : p.substring(p.indexOf('=') + 1).split(",")) {
                        int t = Arrays.asList(TYPES).indexOf(type);
                        attrs |= t < 0 ? 0 : ATTRS[t];
                    }
                }
                value = value.replace("\\,", ",").replace("\\;", "\u0000").replace("\\\\", "\\");
                if (name.equals("FN")) {
                    card.add(Contact.FORMATTED_NAME, value, 0);
                } else if (name.equals("NICKNAME")) {
                    card.add(Contact.NICKNAME, value, 0);
                } else if (name.equals("ORG")) {
                    card.add(Contact.ORG, value.split(";")[0], 0);
                } else if (name.equals("TEL")) {
                    card.add(Contact.TEL, value, attrs);
                }
            }
        }
        return cards;
    }

    static final class Card implements Contact {
        private final Map<Integer, List<String>> values = new HashMap<Integer, List<String>>();
        private final Map<Integer, List<Integer>> attributes = new HashMap<Integer, List<Integer>>();

        void add(int field, String value, int attrs) {
            value = value.replace('\u0000', ';');
            values.computeIfAbsent(field, f -> new ArrayList<String>()).add(value);
            attributes.computeIfAbsent(field, f -> new ArrayList<Integer>()).add(attrs);
        }

        public int countValues(int field) {
            List<String> v = values.get(field);
            return v == null ? 0 : v.size();
        }

        public String getString(int field, int index) {
            List<String> v = values.get(field);
            if (v == null || index < 0 || index >= v.size()) {
                throw new IndexOutOfBoundsException("no value " + index + " of field " + field);
            }
            return v.get(index);
        }

        public int getAttributes(int field, int index) {
            getString(field, index);
            return attributes.get(field).get(index);
        }
    }

    static final class Contacts implements ContactList {
        private final List<Card> cards;
        private boolean closed;

        Contacts(List<Card> cards) {
            this.cards = cards;
        }

        public Enumeration items() throws PIMException {
            if (closed) {
                throw new PIMException("list closed");
            }
            return Collections.enumeration(new ArrayList<Contact>(cards));
        }

        public boolean isSupportedField(int field) {
            return field == Contact.TEL || field == Contact.NICKNAME || field == Contact.FORMATTED_NAME
                    || field == Contact.ORG;
        }

        public void close() throws PIMException {
            if (closed) {
                throw new PIMException("list closed");
            }
            closed = true;
        }
    }
}
