/*
 * Shows a full-screen AppIntro slide tour and closes when the user finishes or skips it. onCreate
 * makes the window full-screen and builds the slides. A "primera" flag in the private "PREFERENCE"
 * store decides whether six introductory slides come before three slides about new features. The
 * flag is then stored as false, so later launches show only those three slides. Permission
 * requests are tied to slide numbers rather than asked at once.
 */
package com.belrovio.SmartHuesca.activities;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.gberti.SmartHuesca.R;
import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class TourActivity extends AppIntro {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for the whole tour; it is set on the window created by
        // super.onCreate before any slide is added.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        showIntroSlides();
    }

    private void showIntroSlides() {
        String[] permiso_internet = {Manifest.permission.INTERNET};
        // The second argument is the slide number AppIntro links the request to; INTERNET is
        // requested on every run, while CALL_PHONE below is requested only on the first run.
        askForPermissions(permiso_internet, 1);

        SharedPreferences preferencias = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        // Defaults to true, so a missing key, as on a fresh install or after data is cleared,
        // counts as the first run.
        boolean primera_vez = preferencias.getBoolean("primera", true);

        //Solo la primera vez se muestra el tutorial completo:
        //1. BUSES HORARIOS
        //2. LLAMAR TAXI Y TELEFONOS UTILIDAD
        //3. CARTELERA
        //4. COMERCIOS
        //5. VALORACIONES & REGISTRO
        //6. ACORTADOR

        if (primera_vez) {
            String[] permiso_telefono = {Manifest.permission.CALL_PHONE};
            // Slide 2 is the taxi and phone-number slide, whose text tells the user that
            // permissions will be confirmed now. On the first run the tour has nine slides; on
            // later runs it has three.
            int idPermisoCall = 2;
            askForPermissions(permiso_telefono, idPermisoCall);

            addSlide(AppIntroFragment.newInstance("Mira los horarios de autobús", "Busca una parada (o escanea el código de la marquesina) " +
                    "y encuentra el tiempo de espera. Si no te gusta el bus, puedes llamar a un taxi.",
                    R.drawable.ic_bus_grande, ContextCompat.getColor(this, R.color.colorPrimary)));
            addSlide(AppIntroFragment.newInstance("Llama a un taxi y a números de interés", "En \"Transporte\" y \"Servicios\" puedes hacer una llamada rápida. Ahora confirmaremos los permisos.",
                    R.drawable.ic_call_grande, ContextCompat.getColor(this, R.color.colorAccent)));
            addSlide(AppIntroFragment.newInstance("Cartelera y eventos", "Pulsa en una película o en un evento para más información sobre él.", R.drawable.ic_evento_grande, ContextCompat.getColor(this, R.color.rojoC2)));
            addSlide(AppIntroFragment.newInstance("Comercios y restaurantes", "Contacta y llega a los locales con una simple búsqueda. Puedes valorar y ver valoraciones si estás registrado.", R.drawable.ic_shopping_grande, ContextCompat.getColor(this, R.color.azulC1)));
            addSlide(AppIntroFragment.newInstance("Crea una cuenta.\ntodo en tiempo real, Offline cuando lo necesitas", "Recibe sugerencias y avisos, valora y guarda los elementos que te interesan, y mucho más.", R.drawable.ic_people_grande, ContextCompat.getColor(this, R.color.colorPrimaryDark)));
            addSlide(AppIntroFragment.newInstance("Acortador de direcciones gratuito", "¡Acorta tu propio enlace y ahorrate un quebradero de cabeza! Disponible en el menú de opciones.", R.drawable.ic_launcher, ContextCompat.getColor(this, R.color.negro)));
        }

        // These three slides are added on every run, after the introductory ones when those are
        // present.
        addSlide(AppIntroFragment.newInstance("Nuevas funciones sociales", "Desde el apartado 'Noticias y social' podrás ver las publicaciones y " +
                "quedadas en la ciudad, además de unirte a la comunidad de tu barrio.", R.drawable.ic_people_grande, ContextCompat.getColor(this, R.color.azulC1)));
        addSlide(AppIntroFragment.newInstance("Interfaz más clara y más teléfonos de utilidad", "Hemos pulido nuestro diseño para seguir a la última, además de añadir 11 nuevos teléfonos de utilidad.",
                R.drawable.ic_call_grande, ContextCompat.getColor(this, R.color.colorAccent)));
        addSlide(AppIntroFragment.newInstance("Mejoramos el acortador de direcciones", "Aclárate mejor con el nuevo acortador de direcciones que simplifica (aún más) el enlace.",
                R.drawable.ic_launcher, ContextCompat.getColor(this, R.color.colorPrimary)));

        //Guardar en preferencias que ha salido la primera vez
        preferencias.edit().putBoolean("primera", false).commit();

        // The flag has already been stored as false with commit(), which writes synchronously. So
        // even if the user skips the tour at once, the next launch shows only the new-feature
        // slides.
        setSeparatorColor(ContextCompat.getColor(this, R.color.blanco));
    }

    /**
     * Done and skip both end the tour the same way: the library's own handling runs first, then
     * finish() closes the activity.
     */
    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        finish();
    }

    /**
     * Same ending as onDonePressed, so skipping leaves no state different from finishing.
     */
    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        finish();
    }
}
