package belrivel.android.placesivepooped;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Turns an EditText into a date field: tapping it opens a date dialog on the field's current date,
 * and the picked date is written back as "yyyy-MM-dd".
 */
public class EditTextDatePicker implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    private final Activity activity;
    private final EditText editText;
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    public EditTextDatePicker(Activity activity, int editTextId) {
        this.activity = activity;
        editText = (EditText) activity.findViewById(editTextId);
        editText.setFocusable(false);
        editText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(format.parse(editText.getText().toString()));
        } catch (ParseException e) {
            // not a date yet: start from today
        }
        new DatePickerDialog(activity, this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        editText.setText(format.format(calendar.getTime()));
    }
}
