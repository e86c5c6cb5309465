/*
 * Static helpers convert units, turn display names into uppercase ASCII keys and pick today's
 * schedule type. Two instance methods scrape web pages with Jsoup. The scrapers do blocking
 * network I/O and turn every failure into a null result, so callers must run them off the main
 * thread and check for null.
 */
package com.belrovio.SmartHuesca.utils;

import android.content.res.Resources;
import android.util.Log;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class AppUtils {

    /**
     * Convierte un valor en dp a pixeles segun la densidad de la pantalla.
     *
     * @param dp Valor a convetir
     * @return Convertido
     */
    public static int dpToPx(int dp) {
        // Uses the system display density rather than a Context, and the cast truncates toward
        // zero: 10 dp at density 2.625 gives 26.25, returned as 26.
        return (int) ((dp) * Resources.getSystem().getDisplayMetrics().density);
    }

    public static long hoursToMillis(long hours) {

        // Long literals keep the product in long arithmetic; 2 hours gives 7,200,000 ms.
        return hours * 60L * 60L * 1000L;

    }

    public static String normalizeName(String name) {

        name = name.trim();
        // Separators are replaced before plain spaces so that "/ " and " (" each collapse to one
        // underscore; for example "Estación (Norte)" becomes "Estación_Norte".
        name = name.replaceAll("/ ", "_");
        name = name.replaceAll("\\. ", "_");
        name = name.replaceAll(" \\(", "_");
        name = name.replaceAll("\\)", "");
        name = name.replaceAll(" ", "_");

        // NFD splits an accented letter into its base letter plus a combining mark, so the
        // non-ASCII strip that follows keeps the base letter: "Estación_Norte" ends as
        // "ESTACION_NORTE". A null name throws at trim.
        name = Normalizer.normalize(name, Normalizer.Form.NFD);

        return name.replaceAll("[^\\p{ASCII}]", "").toUpperCase();

    }

    public static long minutesToMillis(long minutes) {

        return minutes * 60L * 1000L;

    }

    /**
     * Returns a schedule prefix. Listed holidays and Sundays give "FESTIVOS_", Saturdays give
     * "SABADOS_", other days in July and August give "VERANO_", and all else gives "LABORABLES_".
     * The holiday list matches day and month, so it holds every year; Maundy Thursday and Good
     * Friday are worked out from the year's Easter Sunday.
     */
    @SuppressWarnings("unused")
    public static String getDayType() {

        List<String> holidays = new ArrayList<>();
        // One formatter builds both the list entries and today's key, so matching is exact string
        // equality on day and month.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM");
        Date today = new Date(System.currentTimeMillis());

        holidays.add("01/01");
        holidays.add("06/01");
        holidays.add("22/01");
        holidays.add("23/04");
        holidays.add("01/05");
        holidays.add("10/08");
        holidays.add("15/08");
        holidays.add("12/10");
        holidays.add("01/11");
        holidays.add("06/12");
        holidays.add("08/12");
        holidays.add("25/12");

        // Easter Sunday of this year (anonymous Gregorian algorithm), then the Thursday and Friday before it
        int year = Integer.parseInt(new SimpleDateFormat("yyyy").format(today));
        int a = year % 19, b = year / 100, c = year % 100;
        int h = (19 * a + b - b / 4 - (b - (b + 8) / 25 + 1) / 3 + 15) % 30;
        int l = (32 + 2 * (b % 4) + 2 * (c / 4) - h - c % 4) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        // The formula yields a 1-based month, hence the -1 for Calendar. For 2024: a=10, b=20,
        // c=24, h=4, l=5, m=0, so the month is 123/31-1=2 (March) and the day is 123%31+1=31.
        // Minus 3 days gives 28/03, and one more day gives 29/03.
        Calendar easter = new GregorianCalendar(year, (h + l - 7 * m + 114) / 31 - 1, (h + l - 7 * m + 114) % 31 + 1);
        easter.add(Calendar.DAY_OF_MONTH, -3);
        holidays.add(dateFormat.format(easter.getTime()));
        easter.add(Calendar.DAY_OF_MONTH, 1);
        holidays.add(dateFormat.format(easter.getTime()));

        if (!holidays.contains(dateFormat.format(today))) {


            Calendar now = Calendar.getInstance();
            // The checks run in this order, so a Saturday or Sunday in July or August gets its
            // weekend prefix, not VERANO_.
            if (now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) return "FESTIVOS_";
            if (now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) return "SABADOS_";
            if (now.get(Calendar.MONTH) == Calendar.JULY || now.get(Calendar.MONTH) == Calendar.AUGUST)
                return "VERANO_";
            return "LABORABLES_";
        } else {

            return "FESTIVOS_";

        }


    }

    public ArrayList<CinemaShowtimes> fetchCinemaListings() {

        ArrayList<CinemaShowtimes> cinemaTimes = new ArrayList<>();



        try {


            String url = "https://www.ecartelera.com/cines/328,0,1.html";

            // Blocking GET. Any I/O error discards everything parsed so far and returns null. So
            // does a film block with no h4 span, which makes get(0) throw.
            Document doc = Jsoup.connect(url).get();


            for (Element element : doc.select("div.lfilmbc")) {

                CinemaShowtimes cinemaShowtimes = new CinemaShowtimes();

                cinemaShowtimes.setName(element.select("h4").select("span").get(0).text());

                for (Element horario : element.select(".showtimes")) {
                    // Each .showtimes element adds one entry made of the text of all its p
                    // elements joined by spaces. A film with no such element keeps a null times
                    // list.
                    cinemaShowtimes.addTime(horario.select("p").text());
                }
                cinemaTimes.add(cinemaShowtimes);
                Log.w("SERVICIOS", String.valueOf(cinemaShowtimes.getTimes()));

            }

            Log.w("SERVICIOS", cinemaTimes.toArray().toString());


        } catch (Exception e) {
            e.printStackTrace();
            cinemaTimes = null;
        }
        return cinemaTimes;
    }

    public Pharmacy fetchPharmacyOnDuty() {

        Pharmacy pharmacy;

        try {
            String url = "https://www.diariodelaltoaragon.es/Farmacias.aspx";

            Document doc = Jsoup.connect(url).post();

            pharmacy = new Pharmacy();

            // A missing element makes selectFirst return null, the following text() call throws,
            // and the method returns null instead of a half-filled Pharmacy.
            Element pharmacyName = doc.selectFirst("span#ctl00_ContentPlaceHolder1_RepGuardia_ctl03_LblNombre");
            Element pharmacyAddress = doc.selectFirst("#ctl00_ContentPlaceHolder1_RepGuardia_ctl03_LblDireccion");
            Element phoneNumber = doc.selectFirst("#ctl00_ContentPlaceHolder1_RepGuardia_ctl03_LblTelefono");

            pharmacy.setName(pharmacyName.text().trim());
            pharmacy.setAddress(pharmacyAddress.text().trim());
            // Drops the "Teléfono: " label so only the number remains.
            pharmacy.setPhone(phoneNumber.text().replace("Tel\u00e9fono: ", "").trim());
            pharmacy.setLocality(doc.selectFirst("#ctl00_ContentPlaceHolder1_RepGuardia_ctl03_LblNomLocalidad").text().trim());


        } catch (Exception e) {
            e.printStackTrace();
            pharmacy = null;
        }
        return pharmacy;

    }

}
