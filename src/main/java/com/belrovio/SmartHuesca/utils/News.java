/*
 * Plain holder of four strings set once in the constructor. Nothing is formatted or validated, so
 * the date string is returned exactly as it was passed.
 */
package com.belrovio.SmartHuesca.utils;

/**
 * News item: title, body, source and date, all shown as given. Any of them may be null.
 */
public class News {

    private String title;
    private String body;
    private String source;
    private String date;

    public News(String title, String body, String source, String date) {

        this.title = title;
        this.body = body;
        this.source = source;
        this.date = date;
    }

    public String getTitle() {

        return title;
    }

    public String getBody() {

        return body;
    }

    public String getSource() {

        return source;
    }

    public String getDate() {

        return date;
    }

}
