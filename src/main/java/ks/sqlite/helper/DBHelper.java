package ks.sqlite.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Opens the app's database, which holds the Policies table that MainActivity imports into and
 * backs up from.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "Policies.db";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    /**
     * Creates the database with its Policies table when it does not exist yet.
     */
    public void createDataBase() throws IOException {
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table Policies (PolicyNo text, InsurdName text, DOB text, Age text, sDOC text,"
                + " sPlan text, Term text, PPT text, sSum text, sMode text, Premium text, sStatus text,"
                + " sFUP text, sMaturity text, sPolicyStatus text, sMobile text, sAddress text, sNominee text,"
                + " sNomineeRelation text, sComm text, sTotalPrem text, sPaidUp text, sBonus text,"
                + " sSurValue text, sLoanValue text, sOldFup text, sFlagFullName text, sAgncyType text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Turns a day-month-year date, with or without '/' or '-' between the parts, into yyyy-MM-dd:
     * "01/01/1980" gives "1980-01-01", "28031980" gives "1980-03-28". Text that does not parse
     * is returned as it is.
     */
    public String ConvertToSQLiteDate(String sDate) {
        String sPattern = sDate.contains("/") || sDate.contains("-") ? "dd/MM/yyyy" : "ddMMyyyy";
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(new SimpleDateFormat(sPattern, Locale.US).parse(sDate.replace('-', '/')));
        } catch (ParseException e) {
            return sDate;
        }
    }
}
