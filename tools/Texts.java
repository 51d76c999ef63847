// Writes the game's texts (LANG) into src/main/resources, laid out as shared/RESOURCES.md gives it:
// English and German, strings 0-79 read at once, 80 and up read on demand.
// Dialogue: "<" and a letter sets the speaker's portrait (A the hero, R the boss); backslash-n a new line.
// Run from the project's root: java tools/Texts.java
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Texts {
    /**
     * Strings 0 to 79 go into the preloaded block; strings 80 to 117 (38 strings) go into the
     * on-demand block.
     */
    static final int PRELOADED = 80, COUNT = 118;

    static String[] english() {
        // Unassigned indices stay null. table() writes them as empty strings, so gaps such as 1 to
        // 5 cost one length byte each among the preloaded strings.
        String[] s = new String[COUNT];
        s[0] = "Start over?"; s[6] = "Difficulty"; s[7] = "Debug: pause"; s[8] = "Debug: full power";
        s[12] = "Easy"; s[13] = "Normal"; s[14] = "Hard"; s[15] = "Paused"; s[16] = "Exit"; s[17] = "Exit game?";
        s[18] = "Main menu"; s[19] = "Play"; s[20] = "Settings"; s[21] = "Help"; s[22] = "About"; s[23] = "New game";
        s[24] = "Stage"; s[25] = "Sound on"; s[26] = "Sound off"; s[28] = "Vibration off"; s[29] = "Vibration on";
        s[30] = "English"; s[31] = "Deutsch"; s[36] = "Yes"; s[38] = "No"; s[39] = "Exit"; s[42] = "Loading";
        s[44] = "Language"; s[45] = "Enter your name"; s[48] = "Continue"; s[49] = "Name"; s[50] = "High scores";
        s[54] = "Score"; s[64] = "Start over"; s[70] = "Story"; s[71] = "Survival"; s[72] = "Challenge";
        s[73] = "Level select"; s[74] = "Levels 1-3"; s[75] = "Levels 4-6"; s[76] = "Levels 7-10"; s[77] = "Level ";
        s[78] = "Level complete!";
        // Dialogue lines start with "<A" or "<R" to choose the portrait.
        s[37] = "<AStand still, troll, and take your beating!";
        s[40] = "<AOne more for the ravens.";
        s[62] = "<AThe dead should stay in their graves!";
        // The source "\\n" puts a literal backslash and n into the string, the dialogue line-break
        // marker. The help texts at 81 and 82 use real newline characters instead.
        s[80] = "<AGoblins have raided the village and carried off the mead.\\nI will chase them into the forest and take it back!";
        // This string is far longer than 255 bytes. That works only because strings from 80 up are
        // stored with a two-byte length.
        s[81] = "Great Legends: Vikings\n\nLead the hero through ten lands of the north and beat the monsters that block the way.\n\n"
            + "Move: arrows or 2, 4, 6, 8.\nStrike: tap fire (5). Tap again during a blow for a three-blow chain.\n"
            + "Knock-out: hold fire and let go. It needs rune power, which upgrades give.\n"
            + "Pick up: fire beside an item. Break barrels for health, energy, gold, upgrades and rune orbs.\n\n"
            + "Combos: up, up - hammer blow. Down, down - sweep. Back, forward - whirlwind. Forward, forward - run, and fire while running to dash. Fire, forward - grab an enemy, then fire to hit or throw it.\n\n"
            + "A rune orb colours the hero and makes his blows stronger for a while. Fill the energy bar by beating enemies and the hero goes berserk.\n\n"
            + "Right soft key: pause menu. Left soft key: strike, or choose in menus.";
        s[82] = "Move: arrows or 2, 4, 6, 8.\nStrike: tap fire. Chain: tap fire again during a blow.\nKnock-out: hold fire, then let go.\n"
            + "Pick up: fire beside an item.\nUp, up: hammer blow.\nDown, down: sweep.\nBack, forward: whirlwind.\nForward, forward: run; fire to dash.\n"
            + "Fire, forward: grab, then fire to throw.\nRight soft key: back.";
        s[83] = "Continue?"; s[84] = "The next boss is still locked. Beat it in story mode first.";
        s[86] = "<AThere, goblin tracks. The mead cannot be far.";
        s[87] = "<AThese goblins breed like rats.";
        s[88] = "<AThe air is burning. Something big waits ahead.";
        s[89] = "<AYour chief is beaten, goblins! Now where is the fire giant who sent you?";
        s[90] = "<ATroll country. Mind the rocks.";
        s[91] = "<AThe trolls guard the shore for a reason.";
        s[92] = "<AThe sea is boiling. The serpent is near!";
        s[93] = "<AThe giants' hall is close.";
        s[94] = "<RI am Surtr! Your little village will burn!";
        s[95] = "<AThe fire giant falls! The way north is open.";
        s[96] = "<AI hear a hound howling in the dark.";
        s[97] = "<AOne last mountain before the gates of Hel.";
        s[98] = "<AThe dead are walking. Hel must be stopped.";
        s[102] = "<RWho dares to wake Jormungandr?";
        s[103] = "<RThe sea... will take you... yet...";
        s[107] = "<RNo one passes the gates of Hel while Garm stands guard!";
        s[108] = "<AThe last gate. Hel herself waits beyond it.\\nFor the living, and for the mead!";
        s[109] = "<AHel is beaten and the dead sleep again.\\nThe mead is home, the songs are sung,\\nand the north will remember this legend.";
        s[111] = "<AThe forest begins here. Time to warm up!";
        s[112] = "<AThe trolls' bridge. Nobody crosses without a fight.";
        s[113] = "<AGiants' land. Strike hard and keep moving.";
        s[114] = "<AThe gates of the dead!";
        s[115] = "<AOut of my way, giant!";
        s[116] = "<AHa! Let them come.";
        s[117] = "<AThe serpent sleeps again. Now to Jotunheim,\\nwhere the giants and their hound wait for me.";
        return s;
    }

    static String[] german() {
        // Indices this method leaves unassigned become empty strings in the German table, whatever
        // the English table holds there.
        String[] s = new String[COUNT];
        s[0] = "Neu beginnen?"; s[6] = "Schwierigkeit"; s[7] = "Debug: Pause"; s[8] = "Debug: volle Kraft";
        s[12] = "Leicht"; s[13] = "Normal"; s[14] = "Schwer"; s[15] = "Pause"; s[16] = "Beenden"; s[17] = "Spiel beenden?";
        s[18] = "Hauptmen\u00fc"; s[19] = "Spielen"; s[20] = "Optionen"; s[21] = "Hilfe"; s[22] = "Info"; s[23] = "Neues Spiel";
        s[24] = "Stufe"; s[25] = "Ton an"; s[26] = "Ton aus"; s[28] = "Vibration aus"; s[29] = "Vibration an";
        s[30] = "English"; s[31] = "Deutsch"; s[36] = "Ja"; s[38] = "Nein"; s[39] = "Beenden"; s[42] = "L\u00e4dt";
        s[44] = "Sprache"; s[45] = "Dein Name"; s[48] = "Weiter"; s[49] = "Name"; s[50] = "Bestenliste";
        s[54] = "Punkte"; s[64] = "Neu beginnen"; s[70] = "Geschichte"; s[71] = "\u00dcberleben"; s[72] = "Duelle";
        s[73] = "Levelwahl"; s[74] = "Level 1-3"; s[75] = "Level 4-6"; s[76] = "Level 7-10"; s[77] = "Level ";
        s[78] = "Level geschafft!";
        s[37] = "<ABleib stehen, Troll, und hol dir deine Pr\u00fcgel!";
        s[40] = "<ANoch einer f\u00fcr die Raben.";
        s[62] = "<ADie Toten sollen in ihren Gr\u00e4bern bleiben!";
        s[80] = "<AKobolde haben das Dorf \u00fcberfallen und den Met gestohlen.\\nIch jage sie in den Wald und hole ihn zur\u00fcck!";
        s[81] = "Great Legends: Vikings\n\nF\u00fchre den Helden durch zehn L\u00e4nder des Nordens und besiege die Ungeheuer, die den Weg versperren.\n\n"
            + "Gehen: Pfeile oder 2, 4, 6, 8.\nSchlagen: Feuer (5) tippen. Nochmals tippen w\u00e4hrend eines Schlags f\u00fcr eine Dreierkette.\n"
            + "Niederschlag: Feuer halten und loslassen. Er braucht Runenkraft, die Verbesserungen geben.\n"
            + "Aufheben: Feuer neben einem Gegenstand. Zerschlage F\u00e4sser f\u00fcr Leben, Energie, Gold, Verbesserungen und Runenkugeln.\n\n"
            + "Kombos: hoch, hoch - Hammerschlag. Runter, runter - Fegen. Zur\u00fcck, vor - Wirbelwind. Vor, vor - Rennen, dann Feuer f\u00fcr einen Sturmangriff. Feuer, vor - Gegner packen, dann Feuer zum Schlagen oder Werfen.\n\n"
            + "Eine Runenkugel f\u00e4rbt den Helden und st\u00e4rkt eine Weile seine Schl\u00e4ge. F\u00fclle die Energieleiste durch Siege und der Held wird zum Berserker.\n\n"
            + "Rechte Softtaste: Pausenmen\u00fc. Linke Softtaste: schlagen oder im Men\u00fc w\u00e4hlen.";
        s[82] = "Gehen: Pfeile oder 2, 4, 6, 8.\nSchlagen: Feuer tippen. Kette: w\u00e4hrend des Schlags erneut tippen.\nNiederschlag: Feuer halten, dann loslassen.\n"
            + "Aufheben: Feuer neben einem Gegenstand.\nHoch, hoch: Hammerschlag.\nRunter, runter: Fegen.\nZur\u00fcck, vor: Wirbelwind.\nVor, vor: Rennen; Feuer f\u00fcr Sturmangriff.\n"
            + "Feuer, vor: packen, dann Feuer zum Werfen.\nRechte Softtaste: zur\u00fcck.";
        s[83] = "Weiter?"; s[84] = "Der n\u00e4chste Gegner ist noch gesperrt. Besiege ihn erst in der Geschichte.";
        s[86] = "<ADa, Koboldspuren. Der Met kann nicht weit sein.";
        s[87] = "<ADiese Kobolde vermehren sich wie Ratten.";
        s[88] = "<ADie Luft brennt. Vorne wartet etwas Gro\u00dfes.";
        s[89] = "<ADein H\u00e4uptling ist besiegt, Kobolde! Wo ist der Feuerriese, der euch schickte?";
        s[90] = "<ATrollland. Vorsicht bei den Felsen.";
        s[91] = "<ADie Trolle bewachen die K\u00fcste nicht ohne Grund.";
        s[92] = "<ADas Meer kocht. Die Schlange ist nah!";
        s[93] = "<ADie Halle der Riesen ist nah.";
        s[94] = "<RIch bin Surtr! Dein kleines Dorf wird brennen!";
        s[95] = "<ADer Feuerriese f\u00e4llt! Der Weg nach Norden ist frei.";
        s[96] = "<AIch h\u00f6re einen Hund im Dunkeln heulen.";
        s[97] = "<ANoch ein Berg vor den Toren Hels.";
        s[98] = "<ADie Toten wandeln. Hel muss aufgehalten werden.";
        s[102] = "<RWer wagt es, Jormungandr zu wecken?";
        s[103] = "<RDas Meer... holt dich... noch...";
        s[107] = "<RNiemand passiert die Tore Hels, solange Garm wacht!";
        s[108] = "<ADas letzte Tor. Dahinter wartet Hel selbst.\\nF\u00fcr die Lebenden und f\u00fcr den Met!";
        s[109] = "<AHel ist besiegt und die Toten schlafen wieder.\\nDer Met ist daheim, die Lieder sind gesungen,\\nund der Norden wird sich an diese Legende erinnern.";
        s[111] = "<AHier beginnt der Wald. Zeit zum Aufw\u00e4rmen!";
        s[112] = "<ADie Trollbr\u00fccke. Niemand kommt ohne Kampf hin\u00fcber.";
        s[113] = "<ARiesenland. Hart zuschlagen und weiterlaufen.";
        s[114] = "<ADie Tore der Toten!";
        s[115] = "<AAus dem Weg, Riese!";
        s[116] = "<AHa! Sollen sie kommen.";
        s[117] = "<ADie Schlange schl\u00e4ft wieder. Nun nach Jotunheim,\\nwo die Riesen und ihr Hund auf mich warten.";
        return s;
    }

    /** One language's table: the preloaded strings, the offsets of the rest, then the rest */
    static byte[] table(String[] s, int base) throws IOException {
        // Holds each string's encoded bytes, indexed like the source array.
        byte[][] t = new byte[COUNT][];
        // Null becomes empty. ISO-8859-1 gives one byte per character, and getBytes replaces any
        // character outside it with '?'.
        for (int i = 0; i < COUNT; i++) t[i] = (s[i] == null ? "" : s[i]).getBytes("ISO-8859-1");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Preloaded entries are a length byte plus the bytes, so each must be under 256 bytes.
        for (int i = 0; i < PRELOADED; i++) {
            d.writeByte(t[i].length);
            d.write(t[i]);
        }
        // The first on-demand string's position in the whole LANG file: base, plus the preloaded
        // block just written, plus 2 bytes for each offset still to come (38 * 2 = 76).
        int at = base + d.size() + 2 * (COUNT - PRELOADED);
        for (int i = PRELOADED; i < COUNT; i++) {
            // Absolute offsets are written in 16 bits, so each must stay below 65536.
            d.writeShort(at);
            // Skips the two-byte length and the text to reach the next entry.
            at += 2 + t[i].length;
        }
        for (int i = PRELOADED; i < COUNT; i++) {
            // Entries are laid out in the same order the offsets were counted, so each offset
            // lands on its length field.
            d.writeShort(t[i].length);
            d.write(t[i]);
        }
        return b.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        // Header size: one count byte, two 16-bit table offsets and three single bytes, 8 in all.
        int header = 1 + 2 * 2 + 3;
        // English is built first because its length fixes where the German table starts, and
        // German's own offsets depend on that.
        byte[] en = table(english(), header);
        byte[] de = table(german(), header + en.length);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Two languages.
        d.writeByte(2);
        d.writeShort(header);
        d.writeShort(header + en.length);
        // Writes the preloaded count 80, then 1, then COUNT - PRELOADED + 1, which is 39, one more
        // than the 38 on-demand strings.
        d.writeByte(PRELOADED);
        d.writeByte(1);
        d.writeByte(COUNT - PRELOADED + 1);
        // The tables follow the header directly, English at 8 and German right after it, matching
        // the offsets written above.
        d.write(en);
        d.write(de);
        // The path is relative to the working directory, so the tool must run from the project
        // root.
        try (FileOutputStream out = new FileOutputStream("src/main/resources/LANG")) { out.write(b.toByteArray()); }
    }
}
