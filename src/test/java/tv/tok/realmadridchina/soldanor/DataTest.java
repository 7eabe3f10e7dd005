package tv.tok.realmadridchina.soldanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataTest {

    @Test
    public void cachedDataSurvivesAParcel() throws Exception {
        Data data = new Data("m1", new String[]{"zh", "es"},
                new Competition[]{new Competition("LL", "La Liga"), new Competition("CL", "Champions")});
        JSONObject json = new JSONObject();
        data.writeToJson(json);
        Data cached = Data.CACHEABLE_CREATOR.fromJson(new JSONObject(json.toString()));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(cached, 0);
        parcel.setDataPosition(0);
        Data read = parcel.readParcelable(Data.class.getClassLoader());
        parcel.recycle();

        assertEquals(data, read);
        assertEquals("m1", read.getCurrentMatchKey());
        assertArrayEquals(new String[]{"zh", "es"}, read.getLanguages());
        assertEquals("La Liga", read.getCompetitions()[0].name);
    }
}
