package belrivel.android.placesivepooped.parse;

import com.parse.ui.ParseLoginDispatchActivity;

import belrivel.android.placesivepooped.activities.MainActivity;

/**
 * <p/>
 * Dispatch activity that sends the user on to the MainActivity.
 */
public class MainDispatchActivity extends ParseLoginDispatchActivity
{
    // Constructor
    public MainDispatchActivity(){};


    @Override
    protected Class<?> getTargetClass()
    {
        return MainActivity.class;
    }
}
