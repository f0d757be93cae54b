/*
 * OkHttp interceptor that looks up the employee logged in on the main activity and, if that
 * employee has a non-empty token, sends the request with an employee header carrying it; otherwise
 * the request goes out unchanged.
 */
package cz.welrario.pos.api;

import cz.welrario.pos.MyApplication;
import cz.welrario.pos.models.Employees;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Automaticky přidá "employee" header s tokenem přihlášeného zaměstnance
 * ke každému požadavku na API.
 */
public class EmployeeInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        try {
            if (MyApplication.mainActivity != null) {
                Employees employee = MyApplication.mainActivity.getLoggedEmployee();
                if (employee != null && employee.getToken() != null && !employee.getToken().isEmpty()) {
                    // header() replaces any employee value already on the request instead of
                    // adding a second one.
                    Request modified = originalRequest.newBuilder()
                            .header("employee", employee.getToken())
                            .build();
                    return chain.proceed(modified);
                }
            }
        } catch (IOException e) {
            // An IOException from proceed propagates to the caller instead of falling through to
            // the unmodified request.
            throw e;
        } catch (Exception ignored) {
            // proceed without employee token
        }
        return chain.proceed(originalRequest);
    }
}
