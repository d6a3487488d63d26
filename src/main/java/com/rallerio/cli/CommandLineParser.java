/*
 * Sends the CLI's requests to a web API and splits typed command lines into arguments. Most
 * request helpers build a URL either from api_endpoint over HTTPS or from a "host:port" endpoint
 * over plain HTTP. They attach the session cookie cxu from Context.access_token, then either print
 * the response or hand the connection to ReadRequestOutput, which returns the body or throws it as
 * the exception message. ExecLoginCommand is the only method here that stores access_token, taking
 * it from the login response's cookies, and every other request sends that value back. UploadFile
 * writes its HTTP request by hand on a raw socket instead of using a connection object.
 */
package com.rallerio.cli;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CommandLineParser
{
  final static String __err_command      = "Failed while parsing command: ";

  /**
   * Base URL for API calls, which the rallerio.endpoint system property can override. Method names
   * are appended directly, so the value must end with a slash.
   */
  final static String api_endpoint       = System.getProperty("rallerio.endpoint", "https://rallerio.com/");
  final static String nc_agent           = "Rallerio CLI";

  /**
   * Static, so it is shared by every caller. ReadRequestOutput sets it to 1 once a status code has
   * been read, and UploadFile resets it to 0 when it starts.
   */
  static int last_connected_successfully = 0;


  /**
   * Splits on single spaces, and double quotes group text that contains spaces. Quoted text joins
   * whatever is already collected, so ab"c d" gives one argument, abc d. Example: deploy "my app"
   * x gives [deploy, my app, x]. Repeated spaces produce no empty arguments.
   */
  static ArrayList<String> ParseArgs(String command)
  {
    char                c = ' ';

    StringBuilder       current_arg = new StringBuilder(command.length() >> 1);
    ArrayList<String>   Args = new ArrayList<String>();

    int                 l;
    int                 i;

    l = command.length();

    for(i = 0; i < l; ) {
      if((c = command.charAt(i)) == '"') {
        i++;

        for(; i < l; i++) {
          // Inside quotes only a backslash directly before a quote is an escape, and it yields a
          // literal quote. Any other backslash is kept as is.
          if((c = command.charAt(i)) == '\\') {
            if(i + 1 < l && command.charAt(i + 1) == '"') {
              current_arg.append('"');
              i++;
            } else
              current_arg.append(c);
          } else if(c == '"') {
            // Step past the closing quote before leaving the loop, so that i points at the
            // character after it.
            i++;
            break;
          } else
            current_arg.append(c);
        }

        // An empty quoted string such as "" adds no argument, because nothing was collected.
        if(current_arg.length() > 0) {
          Args.add(current_arg.toString());
          current_arg.setLength(0);
        }
        // The character following a closing quote is skipped
        i++;
      } else if(c == ' ') {
        if(current_arg.length() > 0) {
          Args.add(current_arg.toString());
          current_arg.setLength(0);
        }
        i++;
      } else {
        current_arg.append(c);
        i++;
      }
    }

    // Flush the last argument, which has no trailing space to end it.
    if(current_arg.length() > 0) {
      Args.add(current_arg.toString());
      current_arg.setLength(0);
    }


    return Args;
  }

  /**
   * Decodes the whole file as UTF-8. Any failure, such as a missing or unreadable file, returns
   * null, so callers must check for null.
   */
  static String ReadFileAsString(Path file_path)
  {
    try {
      byte[] encoded = Files.readAllBytes(file_path);
      return new String(encoded, 0, encoded.length, Charset.forName("UTF-8"));
    } catch(Exception e) {
      return null;
    }
  }

  /**
   * Same as the Path overload, except that a malformed path string also ends in null.
   */
  static String ReadFileAsString(String file_path)
  {
    try {
      byte[] encoded = Files.readAllBytes(Paths.get(file_path));
      return new String(encoded, 0, encoded.length, Charset.forName("UTF-8"));
    } catch(Exception e) {
      return null;
    }
  }

  /**
   * Returns 1 when the command was handled here, which happens only when args holds exactly one
   * word. In that case it prints Syntax, and when the word is not "help" it also prints an
   * invalid-input notice first. Any other argument count returns 0 and prints nothing.
   */
  static int HelpEval(String Syntax, String Command, ArrayList<String> args)
  {
    if(args.size() == 1) {
      if(args.get(0).equalsIgnoreCase("help")) {
        System.out.println(Syntax);
      } else {
        System.out.println("Invalid input supplied: " + Command);
        System.out.println(Syntax);
      }

      return 1;
    }

    return 0;
  }

  static void ExecCommand(Context us, String method) throws Exception
  {
    ExecCommand(us, method, true);
  }

  /**
   * GET on api_endpoint that echoes the response line by line when print_output is true.
   */
  static void ExecCommand(Context us, String method, boolean print_output) throws Exception
  {
    URL path                = new URL(api_endpoint + method);
    // The cast requires api_endpoint to use https, because an http URL yields a connection that is
    // not an HttpsURLConnection.
    HttpsURLConnection conn = (HttpsURLConnection)path.openConnection();

    conn.setRequestMethod("GET");
    conn.setRequestProperty("User-Agent", nc_agent);
    conn.setRequestProperty("Cookie", "cxu=" + us.access_token);

    // getInputStream throws on an error status, so failures reach the caller as exceptions.
    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

    // When print_output is false the body is never read, but the stream and the connection are
    // still closed.
    if(print_output) {
      String line = null;

      while((line = in.readLine()) != null)
        System.out.println(line);
    }

    in.close();
    conn.disconnect();
  }

  /**
   * GET on api_endpoint with a 30-minute read timeout (1800000 ms). Returns the body, or throws
   * through ReadRequestOutput.
   */
  static String ExecGet(Context us, String method) throws Exception
  {
    URL path                = new URL(api_endpoint + method);
    HttpURLConnection conn = (HttpURLConnection)path.openConnection();

    conn.setRequestMethod("GET");
    conn.setRequestProperty("User-Agent", nc_agent);
    conn.setRequestProperty("Cookie", "cxu=" + us.access_token);

    conn.setReadTimeout(1800000);

    return ReadRequestOutput(conn);
  }

  /**
   * Decides the outcome from the status code and fully drains the matching stream before
   * disconnecting.
   */
  static String ReadRequestOutput(HttpURLConnection conn) throws Exception
  {
    StringBuilder output = new StringBuilder(1024);

    // Only exactly 200 counts as success. A 201 or 204, for example, takes the error branch.
    if(conn.getResponseCode() == 200) {
      last_connected_successfully = 1;

      BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
      String line = null;

      while((line = in.readLine()) != null) {
        // readLine strips line endings, so a multi-line body comes back joined with no separators.
        output.append(line);
      }

      in.close();
      conn.disconnect();
      return output.toString();
    } else {
      last_connected_successfully = 1;

      InputStream error_stream = conn.getErrorStream();

      // With no error body there is nothing to report, so the status code becomes the message.
      if(error_stream == null)
        throw new Exception("Error with status code: " + conn.getResponseCode());

      BufferedReader in = new BufferedReader(new InputStreamReader(error_stream));
      String line = null;

      while((line = in.readLine()) != null) {
        output.append(line);
      }

      in.close();
      conn.disconnect();
      throw new Exception(output.toString());
    }
  }

  /**
   * Plain HTTP GET to a "host:port" endpoint, with a 4-minute connect timeout and a 5-minute read
   * timeout.
   */
  static String ExecGet(Context us, String method, String endpoint) throws Exception
  {
    URL path                = new URL("http://" + endpoint + "/"  + method);
    HttpURLConnection conn = (HttpURLConnection)path.openConnection();

    conn.setRequestMethod("GET");
    conn.setRequestProperty("User-Agent", nc_agent);
    conn.setRequestProperty("Cookie", "cxu=" + us.access_token);

    conn.setConnectTimeout(4 * 60 * 1000);
    conn.setReadTimeout(5 * 60 * 1000);

    return ReadRequestOutput(conn);
  }

  /**
   * POST over HTTPS that returns the body through ReadRequestOutput instead of printing it.
   */
  static String ExecCommandWithOutput(Context us, String method, String CommandBody) throws Exception
  {
    URL path                = new URL(api_endpoint + method);
    HttpsURLConnection conn = (HttpsURLConnection)path.openConnection();

    conn.setRequestMethod("POST");
    conn.setRequestProperty("User-Agent", nc_agent);
    conn.setRequestProperty("Cookie", "cxu=" + us.access_token);

    byte[] data_set = CommandBody.getBytes("UTF-8");
    // The length counts UTF-8 bytes, not characters, so "é" counts as 2.
    conn.setRequestProperty("Content-Length", Integer.toString(data_set.length));

    conn.setDoOutput(true);

    DataOutputStream body = new DataOutputStream(conn.getOutputStream());
    body.write(data_set);
    body.flush();

    return ReadRequestOutput(conn);
  }

  static void PrintLineGap()
  {
    System.out.println("...");
    System.out.println("...");
  }

  /**
   * Plain HTTP POST to a "host:port" endpoint, returning the response body or throwing on a
   * non-200 status.
   */
  static String ExecCommand(Context us, String method, String CommandBody, String endpoint) throws Exception
  {
    URL path                = new URL("http://" + endpoint + "/" + method);
    HttpURLConnection conn = (HttpURLConnection)path.openConnection();

    conn.setRequestMethod("POST");
    conn.setRequestProperty("User-Agent", nc_agent);
    conn.setRequestProperty("Cookie", "cxu=" + us.access_token);

    byte[] body_bytes = CommandBody.getBytes(Charset.forName("UTF-8"));
    // Fixed-length mode streams the body without buffering it, and the bytes written below must
    // equal this count exactly.
    conn.setFixedLengthStreamingMode(body_bytes.length);

    conn.setDoOutput(true);

    DataOutputStream body = new DataOutputStream(conn.getOutputStream());
    body.write(body_bytes);
    body.flush();

    return ReadRequestOutput(conn);
  }

  /**
   * POST over HTTPS that prints each response line and returns nothing.
   */
  static void ExecCommand(Context us, String method, String CommandBody) throws Exception
  {
    URL path                = new URL(api_endpoint + method);
    HttpsURLConnection conn = (HttpsURLConnection)path.openConnection();

    conn.setRequestMethod("POST");
    conn.setRequestProperty("User-Agent", nc_agent);
    conn.setRequestProperty("Cookie", "cxu=" + us.access_token);

    conn.setDoOutput(true);

    DataOutputStream body = new DataOutputStream(conn.getOutputStream());
    body.write(CommandBody.getBytes("UTF-8"));
    body.flush();

    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
    String line = null;

    while((line = in.readLine()) != null)
      System.out.println(line);

    in.close();
    conn.disconnect();
  }

  /**
   * Expects JSON shaped like {"lb":[...],"app":[...]} of strings. Both lists are replaced before
   * the request, so a failed call leaves them empty. A missing key leaves set null and the loop
   * throws.
   */
  static void GetClientClusters(Context us) throws Exception
  {
    us.lb_cluster = new ArrayList<String>();
    us.app_cluster = new ArrayList<String>();
    String data = ExecGet(us, "clientclusters?cname=" + us.app_name);
    JSONParser parser = new JSONParser();

    JSONObject root = (JSONObject)parser.parse(data);
    JSONArray set = (JSONArray)root.get("lb");
    int i;

    for(i = 0; i < set.size(); i++)
      us.lb_cluster.add((String)set.get(i));

    set = (JSONArray)root.get("app");

    for(i = 0; i < set.size(); i++)
      us.app_cluster.add((String)set.get(i));
  }

  /**
   * Sends credentials without a cookie and returns only the first response line. As a side effect
   * it stores the session token found in Set-Cookie.
   */
  static String ExecLoginCommand(Context us, String CommandBody) throws Exception
  {
    URL path                = new URL(api_endpoint + "clogin");
    HttpsURLConnection conn = (HttpsURLConnection)path.openConnection();

    conn.setRequestMethod("POST");
    conn.setRequestProperty("User-Agent", nc_agent);

    conn.setDoOutput(true);

    DataOutputStream body = new DataOutputStream(conn.getOutputStream());
    body.write(CommandBody.getBytes("UTF-8"));
    body.flush();

    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
    String line = in.readLine();

    Map<String, List<String>> map = conn.getHeaderFields();

    for (Map.Entry<String, List<String>> entry : map.entrySet()) {
      // getHeaderFields maps the status line under a null key, so that entry must be skipped
      // before any string comparison.
      if(entry.getKey() != null) {
        if(entry.getKey().equalsIgnoreCase("Set-Cookie")) {
          List<String> value_set = entry.getValue();
          String         cookie;
          int            i;

          for(i = 0; i < value_set.size(); i++) {
            cookie = value_set.get(i);
            // Everything after the prefix is kept, for example "cxu=abc" gives "abc". If several
            // cxu cookies arrive, the last one wins.
            if(cookie.startsWith("cxu="))
              us.access_token = cookie.substring("cxu=".length());
          }
        }
      }
    }

    in.close();
    conn.disconnect();

    return line;
  }


  /**
   * Streams a local file as the POST body over HTTPS in 256000-byte chunks, with 4-minute connect
   * and 5-minute read timeouts.
   */
  static String UploadFileHttps(Context us, String method, String use_path) throws Exception
  {
    URL path                = new URL(api_endpoint + method);
    HttpsURLConnection conn = (HttpsURLConnection)path.openConnection();

    conn.setRequestMethod("POST");
    conn.setRequestProperty("User-Agent", nc_agent);
    conn.setRequestProperty("Cookie", "cxu=" + us.access_token);

    conn.setConnectTimeout(4 * 60 * 1000);
    conn.setReadTimeout(5 * 60 * 1000);

    int                 buffer_size = 256000;

    File                uf = new File(use_path);

    FileInputStream     file_in = new FileInputStream(uf);
    BufferedInputStream buffered_in = new BufferedInputStream(file_in, buffer_size);

    String              output = null;

    // The declared body length is taken from available() before any byte is read.
    conn.setFixedLengthStreamingMode(file_in.available());

    try {
      byte[]              buffer = new byte[buffer_size];
      DataOutputStream    body;
      int                 count;

      conn.setDoOutput(true);

      body = new DataOutputStream(conn.getOutputStream());

      while((count = buffered_in.read(buffer, 0, buffer_size)) != -1)
        body.write(buffer, 0, count);

      body.flush();

      output = ReadRequestOutput(conn);
    } catch(Exception e) {
      buffered_in.close();
      file_in.close();
      conn.disconnect();

      throw e;
    }

    buffered_in.close();
    file_in.close();
    conn.disconnect();

    return output;
  }

  /**
   * Posts a UTF-8 string, either to a "host:port" endpoint over HTTP or to api_endpoint when
   * endpoint is null. It allows up to 30 minutes for the response.
   */
  static String PostString(String data, Context us, String method, String endpoint) throws Exception
  {
    URL path = null;

    if(endpoint != null) {
      path                    = new URL("http://" + endpoint + "/" + method);
    } else
      path                    = new URL(api_endpoint + method);

    HttpURLConnection conn = (HttpURLConnection)path.openConnection();

    conn.setRequestMethod("POST");
    conn.setRequestProperty("User-Agent", nc_agent);
    conn.setRequestProperty("Cookie", "cxu=" + us.access_token);

    conn.setConnectTimeout(4 * 60 * 1000);
    conn.setReadTimeout(30 * 60 * 1000);

    byte[]              buffer = data.getBytes("UTF-8");
    String              output = null;

    conn.setFixedLengthStreamingMode(buffer.length);

    try {
      BufferedOutputStream body;

      conn.setDoOutput(true);

      body = new BufferedOutputStream(conn.getOutputStream());

      body.write(buffer, 0, buffer.length);
      body.flush();

      output = ReadRequestOutput(conn);
    } catch(Exception e) {
      conn.disconnect();
      throw e;
    }

    conn.disconnect();

    return output;
  }

  /**
   * Sends the file as the body of an HTTP/1.1 POST written directly to a socket. It returns the
   * response body when the status is 200 and throws it otherwise.
   */
  static String UploadFile(Context us, String method, String use_path, String endpoint) throws Exception
  {
    last_connected_successfully = 0;
    URL path                    = new URL("http://" + endpoint + "/" + method);
    int                 buffer_size = 512 * 1024;

    File                uf = new File(use_path);

    FileInputStream     fi = new FileInputStream(uf);
    long                file_size = uf.length();

    StringBuilder       request = new StringBuilder();
    byte[]              headers;
    int                 colon;
    int                 count;

    // Prepare headers
    request.append("POST /");
    request.append(method);
    request.append(" HTTP/1.1\r\n");
    request.append("User-Agent: "); request.append(nc_agent); request.append("\r\n");
    request.append("Host: "); request.append(endpoint); request.append("\r\n");
    request.append("Cookie: cxu="); request.append(us.access_token); request.append("\r\n");
    // Asking the server to close after responding lets the read loop below treat end of stream as
    // the end of the response.
    request.append("Connection: Close\r\n");
    // The length comes from uf.length() here, so the file must not change size before it is
    // streamed.
    request.append("Content-Length: "); request.append(Long.toString(file_size));
    request.append("\r\n\r\n");

    // endpoint must be "host:port". It is split at the first colon, and the port part must parse
    // as an integer.
    colon = endpoint.indexOf(':');

    if(colon == -1)
      throw new Exception("Internal CLI error - Invalid endpoint");

    String          ip_part = endpoint.substring(0, colon);
    String          port_part = endpoint.substring(colon + 1);

    Socket          socket = new Socket(ip_part, Integer.parseInt(port_part));

    OutputStream    body = socket.getOutputStream();

    byte[]          buffer = new byte[buffer_size];

    headers = request.toString().getBytes();

    body.write(headers, 0, headers.length);

    while((count = fi.read(buffer, 0, buffer_size)) != -1)
        body.write(buffer, 0, count);

    body.flush();

    fi.close();

    InputStream response = socket.getInputStream();

    request.setLength(0);

    try {
      // Collects the raw status line, headers and body together until the server closes the
      // socket.
      while((count = response.read(buffer, 0, buffer_size)) > 0) {
        String chunk = new String(buffer, 0, count, "UTF-8");
        request.append(chunk);
      }
    } catch(Exception e) { socket.close(); throw e; }

    try { body.close(); } catch(Exception e) {}
    try { response.close(); } catch(Exception e) {}
    try { socket.close(); } catch(Exception e) {}

    // An empty reply means the server closed without answering.
    if(request.length() == 0)
      throw new Exception("Connection reset by remote host");

    // For "HTTP/1.1 200 OK" the first space is at index 8, and " 200 " matches there. "HTTP/1.1
    // 404 Not Found" does not match. A reply with no space gives index -1, and the check is false.
    String value = request.toString();
    // The status line reads "HTTP/1.1 200 OK" when the node took the upload.
    boolean accepted = value.startsWith(" 200 ", value.indexOf(' '));

    // Drop everything up to the first blank line so that only the body remains. If there is no
    // blank line, the whole reply is kept.
    colon = value.indexOf("\r\n\r\n");

    if(colon > -1)
      value = value.substring(colon + "\r\n\r\n".length());

    if(!accepted)
      throw new Exception(value);

    return value;
  }
}
