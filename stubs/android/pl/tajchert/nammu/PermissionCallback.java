// Stand-in for nammu (pl.tajchert:nammu), which is not served: the answer to one permission request.
package pl.tajchert.nammu;

public interface PermissionCallback {
    void permissionGranted();

    void permissionRefused();
}
