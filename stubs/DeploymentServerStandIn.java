// Stand-in for the deployment server, which is not rebuilt here: it deploys nothing and keeps the
// users, applications and executions of a JSON data file in memory, answering the client's REST
// calls on http://localhost:3457/api/. Start it with the data file as the only argument.
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class DeploymentServerStandIn implements HttpHandler {

    final JsonObject data;
    // token -> account id, for the tokens that the login call issued
    private final Map<String, String> tokens = new HashMap<>();

    DeploymentServerStandIn(String dataFile) throws IOException {
        data = new Gson().fromJson(Files.readString(Paths.get(dataFile)), JsonObject.class);
    }

    HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 3457), 0);
        server.createContext("/api/", this);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        new DeploymentServerStandIn(args[0]).start();
        System.out.println("Stand-in deployment server listening on http://localhost:3457/api/");
    }

    /**
     * Every answer is {"resource":...}. A login that fails, or any other call without an issued
     * token for the account it names, gets 401; a call that names no known application or data
     * gets 400.
     */
    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getPath();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String account = tokens.get(authorization);
        String givenAccount = query.getOrDefault("accountId", query.get("routingId"));
        JsonElement resource = null;
        int code = 401;
        if (path.equals("/api/users/login")) {
            resource = login(authorization);
        } else if (account != null && (givenAccount == null || givenAccount.equals(account))) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            resource = answer(exchange.getRequestMethod(), path, query, account, body);
            code = 400;
        }
        if (resource == null) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            JsonObject answer = new JsonObject();
            answer.add("resource", resource);
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private JsonElement login(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (credentials.length == 2 && credentials[0].equals(text(user, "userName")) && credentials[1].equals(text(user, "password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, text(user, "accountId"));
                JsonObject resource = new JsonObject();
                resource.addProperty("token", token);
                resource.addProperty("accountId", text(user, "accountId"));
                return resource;
            }
        }
        return null;
    }

    private JsonElement answer(String method, String path, Map<String, String> query, String account, String body) {
        if (path.equals("/api/apps")) {
            JsonArray apps = new JsonArray();
            for (JsonElement app : data.getAsJsonArray("apps")) {
                if (account.equals(text(app, "accountId"))) {
                    JsonObject entry = new JsonObject();
                    entry.add("appId", app.getAsJsonObject().get("appId"));
                    entry.add("name", app.getAsJsonObject().get("name"));
                    apps.add(entry);
                }
            }
            return response(apps);
        }
        JsonArray executions = data.getAsJsonArray("executions");
        if (path.equals("/api/executions") && method.equals("GET")) {
            JsonArray accountExecutions = new JsonArray();
            for (JsonElement execution : executions) {
                if (app(text(execution, "appId"), account) != null) {
                    accountExecutions.add(execution);
                }
            }
            return response(accountExecutions);
        }
        JsonObject app = app(query.get("appId"), account);
        if (app == null) {
            return null;
        }
        if (path.equals("/api/workflows") || path.equals("/api/pipelines")) {
            return response(app.getAsJsonArray(path.substring("/api/".length())));
        }
        if (path.equals("/api/artifacts")) {
            JsonArray artifacts = new JsonArray();
            for (JsonElement artifact : app.getAsJsonArray("artifacts")) {
                if (text(artifact, "serviceId").equals(query.get("serviceId"))) {
                    artifacts.add(artifact);
                }
            }
            return response(artifacts);
        }
        JsonObject request = new Gson().fromJson(body, JsonObject.class);
        if (path.equals("/api/executions") && method.equals("POST")) {
            // A deployment is recorded as a RUNNING execution of the workflow with the artifact.
            JsonObject workflow = find(app.getAsJsonArray("workflows"), "uuid", text(request, "orchestrationId"));
            String artifactId = text(request.getAsJsonArray("artifacts").get(0), "uuid");
            if (workflow == null || find(app.getAsJsonArray("artifacts"), "uuid", artifactId) == null) {
                return null;
            }
            JsonObject execution = new JsonObject();
            execution.addProperty("uuid", UUID.randomUUID().toString());
            execution.add("name", workflow.get("name"));
            execution.add("appId", app.get("appId"));
            execution.add("appName", app.get("name"));
            execution.add("envName", workflow.get("envName"));
            execution.addProperty("status", "RUNNING");
            execution.addProperty("releaseNo", String.valueOf(executions.size() + 1));
            execution.addProperty("createdAt", System.currentTimeMillis());
            execution.add("executionArgs", request);
            executions.add(execution);
            return execution;
        }
        String[] parts = path.split("/");
        if (method.equals("PUT") && parts.length == 5 && parts[2].equals("executions") && parts[4].equals("approval")) {
            JsonObject execution = find(executions, "uuid", parts[3]);
            String action = text(request, "action");
            if (execution == null || !"PAUSED".equals(text(execution, "status")) || !text(app, "appId").equals(text(execution, "appId"))
                    || !awaitsApproval(execution, text(request, "approvalId")) || !(action.equals("APPROVE") || action.equals("REJECT"))) {
                return null;
            }
            execution.addProperty("status", action.equals("APPROVE") ? "SUCCESS" : "REJECTED");
            execution.add("comments", request.get("comments"));
            return execution;
        }
        return null;
    }

    private boolean awaitsApproval(JsonObject execution, String approvalId) {
        for (JsonElement stage : execution.getAsJsonObject("pipelineExecution").getAsJsonArray("pipelineStageExecutions")) {
            JsonObject stateExecutionData = stage.getAsJsonObject().getAsJsonObject("stateExecutionData");
            if (stateExecutionData.has("approvalId") && text(stateExecutionData, "approvalId").equals(approvalId)) {
                return true;
            }
        }
        return false;
    }

    private JsonObject app(String appId, String account) {
        JsonObject app = find(data.getAsJsonArray("apps"), "appId", appId);
        return app != null && account.equals(text(app, "accountId")) ? app : null;
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement element : array) {
            if (text(element, key).equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static String text(JsonElement object, String key) {
        JsonElement value = object.getAsJsonObject().get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject response(JsonArray array) {
        JsonObject resource = new JsonObject();
        resource.add("response", array);
        return resource;
    }
}
