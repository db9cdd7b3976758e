package ru.pelraro.lanrabex.gcm;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A push from the library's server, parsed with Gson from the push's lanrabex_data JSON. JSON keys
 * are the field names; enums are written by constant name. Absent optional values stay null.
 */
public final class NotifyGcmMessage {

    /** Thrown when the content a caller needs is missing from the push. */
    public static final class IllegalContentException extends Exception {
        public IllegalContentException(String message) {
            super(message);
        }
    }

    public enum Type { NOTIFICATION, INAPP, BANNER, PING, FETCH_CONTENT }

    public String id;
    public String meta;
    @Nullable
    public String instanceId;
    /** Seconds the push stays valid after serverTimestamp; null means it never expires. */
    @Nullable
    public Long ttl;
    /** Server time (ms) the push was sent at. */
    @Nullable
    public Long serverTimestamp;
    public Type type;
    public boolean defaultPriority = true;
    public boolean reportDelivery;
    @Nullable
    public Notification notification;
    /** Local time (ms) the push was accepted; set on intake, never read from the JSON. */
    public transient long receivedTimestamp;

    public String getId() {
        return id;
    }

    public String getMeta() {
        return meta;
    }

    @Nullable
    public String getInstanceId() {
        return instanceId;
    }

    @Nullable
    public Long getTtl() {
        return ttl;
    }

    @Nullable
    public Long getServerTimestamp() {
        return serverTimestamp;
    }

    public Type getType() {
        return type;
    }

    public boolean isDefaultPriority() {
        return defaultPriority;
    }

    public boolean shouldReportDelivery() {
        return reportDelivery;
    }

    public void setReceivedTimestamp(long receivedTimestamp) {
        this.receivedTimestamp = receivedTimestamp;
    }

    /**
     * The notification content; a push without it, or without landings, cannot be shown.
     */
    @NonNull
    public Notification getNotification() throws IllegalContentException {
        if (notification == null || notification.landings == null || notification.landings.isEmpty()) {
            throw new IllegalContentException("no notification landings in message " + id);
        }
        return notification;
    }

    @NonNull
    public String getDescription() {
        return String.format(Locale.US, "%s (meta = %s, type = %s, received = %d)", id, meta, type, receivedTimestamp);
    }

    /** The target this message's statistics are filed under: its meta. */
    public String getStatisticsKey() {
        return meta;
    }

    /** The target the landing screen's statistics are filed under: the message meta as well. */
    public String getMessageType() {
        return meta;
    }

    /** What to show for the push: landings keyed by id and the one to open first. */
    public static final class Notification {
        /** Whether the push is still shown when it arrives after its ttl. */
        public boolean silentShowExpired;
        public String landingId;
        public Landings landings;

        public boolean isSilentShowExpired() {
            return silentShowExpired;
        }

        public String getLandingId() {
            return landingId;
        }

        public Landings getLandings() {
            return landings;
        }

        @NonNull
        public static Landing find(@NonNull Map<String, Landing> landings, @Nullable String id) throws IllegalContentException {
            final Landing landing = TextUtils.isEmpty(id) ? null : landings.get(id);
            if (landing == null) {
                throw new IllegalContentException("no landing " + id);
            }
            return landing;
        }

        /** Landings keyed by their id (the activity_id of an ACTIVITY landing). */
        public static final class Landings extends LinkedHashMap<String, Landing> {
            @NonNull
            public Landing find(@Nullable String id) throws IllegalContentException {
                return Notification.find(this, id);
            }
        }

        public static final class Landing {
            public enum Type { WEBLINK, DEEPLINK, WEBVIEW, ACTIVITY, DISMISS, OPEN_MAIN }

            public Type type;
            public Link webLink;
            public Link deepLink;
            public Activity activity;

            public Type getType() {
                return type;
            }

            @NonNull
            public Link getWebLink() throws IllegalContentException {
                return require(webLink, "webLink");
            }

            @NonNull
            public Link getDeepLink() throws IllegalContentException {
                return require(deepLink, "deepLink");
            }

            @NonNull
            public Activity getActivity() throws IllegalContentException {
                return require(activity, "activity");
            }

            public static <T> T require(@Nullable T value, String name) throws IllegalContentException {
                if (value == null) {
                    throw new IllegalContentException("landing has no " + name);
                }
                return value;
            }

            public static final class Link {
                public String url;

                public String getUrl() {
                    return url;
                }
            }

            /** The landing screen: images, buttons and the actions of opening and dismissing it. */
            public static final class Activity {
                public Button[] buttons;
                public BigImage[] images;
                public Action[] openActions;
                public Action[] dismissActions;
                @Nullable
                public String dismissLandingId;

                @NonNull
                public Button[] getButtons() {
                    return buttons == null ? new Button[0] : buttons;
                }

                @NonNull
                public BigImage[] getImages() {
                    return images == null ? new BigImage[0] : images;
                }

                @NonNull
                public Action[] getOpenActions() {
                    return Action.orEmpty(openActions);
                }

                @NonNull
                public Action[] getDismissActions() {
                    return Action.orEmpty(dismissActions);
                }

                /** Without a dismissLandingId a dismiss only closes the message (a DISMISS landing). */
                @NonNull
                public Landing getDismissLanding(@NonNull Map<String, Landing> landings) throws IllegalContentException {
                    if (dismissLandingId != null) {
                        return find(landings, dismissLandingId);
                    }
                    final Landing dismiss = new Landing();
                    dismiss.type = Type.DISMISS;
                    return dismiss;
                }
            }
        }

        /**
         * A part of the landing screen that leads to a landing and runs its actions.
         */
        public abstract static class Target {
            public String landingId;
            public Action[] actions;

            @NonNull
            public Landing getLanding(@NonNull Map<String, Landing> landings) throws IllegalContentException {
                return find(landings, landingId);
            }

            @NonNull
            public Action[] getActions() {
                return Action.orEmpty(actions);
            }
        }

        public static final class Button extends Target {
            public String text;

            public String getText() {
                return text;
            }
        }

        public static final class BigImage extends Target {
            public String url;

            public String getUrl() {
                return url;
            }
        }

        /** ANALYTICS records event key with value; WEBLINK calls the callback URL in key. */
        public static final class Action {
            public enum Type { ANALYTICS, WEBLINK }

            public Type type;
            public String key;
            public String value;

            public Type getType() {
                return type;
            }

            public String getKey() {
                return key;
            }

            public String getValue() {
                return value;
            }

            @NonNull
            public static Action[] orEmpty(@Nullable Action[] actions) {
                return actions == null ? new Action[0] : actions;
            }
        }
    }
}
