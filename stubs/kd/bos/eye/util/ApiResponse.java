// Stand-in for the host platform's monitor API response; the caller only creates it.
package kd.bos.eye.util;

public class ApiResponse {
}
