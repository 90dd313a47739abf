// Stand-in for the ID-scan SDK's ZmqProtobuf messages (generated from a private .proto, not served):
// the messages between the SDK and its native document engine, with the members that the SDK
// calls. Each builds as a ZmqMessage.
package com.welnolin.protobuf.zmqpb;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Collections;
import java.util.List;

/**
 * Each message wraps a name-keyed field map that its Builder fills, and each setter only stores
 * its argument, so a null object argument is kept in this stub, where protobuf's generated setters
 * throw NullPointerException.
 */
public final class ZmqProtobuf {

    private ZmqProtobuf() {
    }

    public static final class eDocumentType {
        public enum DocumentType { DISABLED, ID, LIVENESS, CHECK, EMRTD }
    }

    public static final class eActivable {
        public enum Activable { DISABLED, ENABLED }
    }

    public static final class eDisplayResult {
        public enum DisplayResult { NONE, CROPPED_PICTURE, DATA_OR_PICTURE }
    }

    public static final class eFeedbackLevel {
        public enum FeedbackLevel { ALL }
    }

    public static final class eForceable {
        public enum Forceable { DISABLED, ENABLED }
    }

    public static final class eRotation {
        public enum Rotation { ROTATION_0 }
    }

    public static final class eVideoFormat {
        public enum VideoFormat { MPEG_4 }
    }

    /** The settings of a capture. */
    public static final class Configuration extends ZmqMessage {
        private Configuration() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<Configuration, Builder> {
            private Builder() {
                super(Configuration::new);
            }

            /**
             * The builder is kept and built only when the Configuration is built, so changes made
             * to it after this call still reach the message; protobuf's setter that takes a
             * builder builds it at once.
             */
            public Builder setImageOutput(final AllImagesOutputRequirement.Builder pValue) { return set("imageOutput", pValue); }
            public Builder setDocumentType(final eDocumentType.DocumentType pValue) { return set("documentType", pValue); }
            public Builder setUseHD(final boolean pValue) { return set("useHD", pValue); }
            public Builder setDisplayResult(final eDisplayResult.DisplayResult pValue) { return set("displayResult", pValue); }
            public Builder setSide1Extraction(final Extraction pValue) { return set("side1Extraction", pValue); }
            public Builder setSide2Extraction(final Extraction pValue) { return set("side2Extraction", pValue); }
            public Builder setFeedbackLevel(final eFeedbackLevel.FeedbackLevel pValue) { return set("feedbackLevel", pValue); }
            public Builder setAdjustCrop(final boolean pValue) { return set("adjustCrop", pValue); }
            public Builder setManualButtonTimer(final double pValue) { return set("manualButtonTimer", pValue); }
            public Builder setJsonifyResults(final boolean pValue) { return set("jsonifyResults", pValue); }
            public Builder setScanRV(final eForceable.Forceable pValue) { return set("scanRV", pValue); }
            public Builder setExtraParameters(final ExtraParameters pValue) { return set("extraParameters", pValue); }
        }
    }

    /** Which pictures the engine writes, and where. */
    public static final class AllImagesOutputRequirement extends ZmqMessage {
        private AllImagesOutputRequirement() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<AllImagesOutputRequirement, Builder> {
            private Builder() {
                super(AllImagesOutputRequirement::new);
            }

            public ImageOutputRequirement.Builder getFaceBuilder() { return child("face", ImageOutputRequirement::newBuilder); }
            public ImageOutputRequirement.Builder getCroppedPageBuilder() { return child("croppedPage", ImageOutputRequirement::newBuilder); }
            public ImageOutputRequirement.Builder getCroppedBuilder() { return child("cropped", ImageOutputRequirement::newBuilder); }
            public ImageOutputRequirement.Builder getSourceBuilder() { return child("source", ImageOutputRequirement::newBuilder); }
            public Builder setOutputFolder(final String pValue) { return set("outputFolder", pValue); }
        }
    }

    /** The preview and the result of one kind of picture. */
    public static final class ImageOutputRequirement extends ZmqMessage {
        private ImageOutputRequirement() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<ImageOutputRequirement, Builder> {
            private Builder() {
                super(ImageOutputRequirement::new);
            }

            public ImageRequirement.Builder getPreviewBuilder() { return child("preview", ImageRequirement::newBuilder); }
            public ImageRequirement.Builder getResultBuilder() { return child("result", ImageRequirement::newBuilder); }
        }
    }

    /** Whether a picture is wanted, its format and largest size. */
    public static final class ImageRequirement extends ZmqMessage {
        private ImageRequirement() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<ImageRequirement, Builder> {
            private Builder() {
                super(ImageRequirement::new);
            }

            public boolean getRequired() { return get("required") == null ? false : (Boolean) get("required"); }
            public Builder setRequired(final boolean pValue) { return set("required", pValue); }
            /**
             * Gives null while format is unset in this stub, where protobuf's getters never return
             * null and give the enum's default instead.
             */
            public ZmqProtobufResponse.eImageFormat.ImageFormat getFormat() { return (ZmqProtobufResponse.eImageFormat.ImageFormat) get("format"); }
            public Builder setFormat(final ZmqProtobufResponse.eImageFormat.ImageFormat pValue) { return set("format", pValue); }
            public int getMaxPictureFilesize() { return get("maxPictureFilesize") == null ? 0 : (Integer) get("maxPictureFilesize"); }
            public Builder setMaxPictureFilesize(final int pValue) { return set("maxPictureFilesize", pValue); }
        }
    }

    /** What is read from one side of a document. */
    public static final class Extraction extends ZmqMessage {
        private Extraction() {
        }

        public enum DataRequirement { DISABLED, DECODED }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<Extraction, Builder> {
            private Builder() {
                super(Extraction::new);
            }

            public Builder setCodeline(final DataRequirement pValue) { return set("codeline", pValue); }
            public Builder setFace(final eActivable.Activable pValue) { return set("face", pValue); }
        }
    }

    /** Further settings of a capture. */
    public static final class ExtraParameters extends ZmqMessage {
        private ExtraParameters() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<ExtraParameters, Builder> {
            private Builder() {
                super(ExtraParameters::new);
            }

        }
    }

    /** The language and tutorials of the capture screens. */
    public static final class UIParameters extends ZmqMessage {
        private UIParameters() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<UIParameters, Builder> {
            private Builder() {
                super(UIParameters::new);
            }

            public Builder setLanguage(final String pValue) { return set("language", pValue); }
            public Builder addSupportedTutorials(final String pValue) { return add("supportedTutorials", -1, pValue); }
            public Builder addSupportedTutorials(final int pIndex, final String pValue) { return add("supportedTutorials", pIndex, pValue); }
        }
    }

    /** The device the capture runs on. */
    public static final class DeviceParameters extends ZmqMessage {
        private DeviceParameters() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<DeviceParameters, Builder> {
            private Builder() {
                super(DeviceParameters::new);
            }

            public Builder setModel(final String pValue) { return set("model", pValue); }
            public Builder setOsVersion(final String pValue) { return set("osVersion", pValue); }
            public Builder setScreenWidth(final int pValue) { return set("screenWidth", pValue); }
            public Builder setScreenHeight(final int pValue) { return set("screenHeight", pValue); }
        }
    }

    /** The settings of an analysis of pictures already taken. */
    public static final class SyncAPIConfiguration extends ZmqMessage {
        private SyncAPIConfiguration() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<SyncAPIConfiguration, Builder> {
            private Builder() {
                super(SyncAPIConfiguration::new);
            }

            public Builder setDeviceParameters(final DeviceParameters pValue) { return set("deviceParameters", pValue); }
            public Builder setImageRotation(final eRotation.Rotation pValue) { return set("imageRotation", pValue); }
            public Builder setConfiguration(final Configuration pValue) { return set("configuration", pValue); }
            public Builder setUiParameters(final UIParameters pValue) { return set("uiParameters", pValue); }
        }
    }

    /** The pictures given to an analysis. */
    public static final class SyncAPIImages extends ZmqMessage {
        private SyncAPIImages() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<SyncAPIImages, Builder> {
            private Builder() {
                super(SyncAPIImages::new);
            }

            public Builder addImages(final ZmqProtobufResponse.Image pValue) { return add("images", -1, pValue); }
            public Builder addImages(final int pIndex, final ZmqProtobufResponse.Image pValue) { return add("images", pIndex, pValue); }
        }
    }

    /** The outcome of an analysis. */
    public static final class SyncAPIResults extends ZmqMessage {
        private SyncAPIResults() {
        }

        /**
         * Reads only the object stream that toByteArray writes in this stub, not protobuf wire
         * format; any other bytes give InvalidProtocolBufferException.
         */
        public static SyncAPIResults parseFrom(final byte[] pBytes) throws InvalidProtocolBufferException {
            return parse(pBytes, SyncAPIResults.class);
        }

        /** The paths of the cropped pictures, one a side. */
        @SuppressWarnings("unchecked")
        public List<String> getCroppedList() {
            return field("cropped") == null ? Collections.emptyList() : (List<String>) field("cropped");
        }
    }

    /** A request of the engine. */
    public static final class Request extends ZmqMessage {
        private Request() {
        }

        public enum Kind { LOCK_AE, UNLOCK_AE, LOCK_AWB, UNLOCK_AWB, START_SENSOR }
    }

    /** The answer to a request of the engine. */
    public static final class Response extends ZmqMessage {
        private Response() {
        }

        public enum Status { OK, KO }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<Response, Builder> {
            private Builder() {
                super(Response::new);
            }

            public Builder setRequest(final Request.Kind pValue) { return set("request", pValue); }
            public Builder setStatus(final Status pValue) { return set("status", pValue); }
        }
    }

    /** Whether the camera opened, with its field of view or why not. */
    public static final class CameraResponse extends ZmqMessage {
        private CameraResponse() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<CameraResponse, Builder> {
            private Builder() {
                super(CameraResponse::new);
            }

            public Builder setOk(final boolean pValue) { return set("ok", pValue); }
            public Builder setHFov(final double pValue) { return set("hFov", pValue); }
            public Builder setReason(final String pValue) { return set("reason", pValue); }
        }
    }

    /** Measures of a preview frame. */
    public static final class Measurement extends ZmqMessage {
        private Measurement() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<Measurement, Builder> {
            private Builder() {
                super(Measurement::new);
            }

            public Builder setSensor(final SensorMeasurement pValue) { return set("sensor", pValue); }
        }
    }

    /** The camera sensor's settings for a frame. */
    public static final class SensorMeasurement extends ZmqMessage {
        private SensorMeasurement() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<SensorMeasurement, Builder> {
            private Builder() {
                super(SensorMeasurement::new);
            }

            public Builder setExposureTime(final String pValue) { return set("exposureTime", pValue); }
            public Builder setAperture(final String pValue) { return set("aperture", pValue); }
            public Builder setSensitivity(final String pValue) { return set("sensitivity", pValue); }
        }
    }

    /** Whether a motion sensor is available. */
    public static final class SensorParameters extends ZmqMessage {
        private SensorParameters() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<SensorParameters, Builder> {
            private Builder() {
                super(SensorParameters::new);
            }

            public Builder setSensorAvailable(final boolean pValue) { return set("sensorAvailable", pValue); }
        }
    }

    /** A motion sensor reading. */
    public static final class DeviceMotion extends ZmqMessage {
        private DeviceMotion() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<DeviceMotion, Builder> {
            private Builder() {
                super(DeviceMotion::new);
            }

            public Builder setX(final float pValue) { return set("x", pValue); }
            public Builder setY(final float pValue) { return set("y", pValue); }
            public Builder setZ(final float pValue) { return set("z", pValue); }
        }
    }

    /** The video recorded for a request. */
    public static final class StopAudioVideoCaptureResponse extends ZmqMessage {
        private StopAudioVideoCaptureResponse() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<StopAudioVideoCaptureResponse, Builder> {
            private Builder() {
                super(StopAudioVideoCaptureResponse::new);
            }

            public Builder setVideo(final CapturedAudioVideo pValue) { return set("video", pValue); }
            public Builder setVideoActionId(final int pValue) { return set("videoActionId", pValue); }
        }
    }

    /** A recorded video file. */
    public static final class CapturedAudioVideo extends ZmqMessage {
        private CapturedAudioVideo() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<CapturedAudioVideo, Builder> {
            private Builder() {
                super(CapturedAudioVideo::new);
            }

            public Builder setPath(final String pValue) { return set("path", pValue); }
            public Builder setFormat(final eVideoFormat.VideoFormat pValue) { return set("format", pValue); }
            public Builder setVideoInViewOrientation(final boolean pValue) { return set("videoInViewOrientation", pValue); }
        }
    }

    /** A message of the engine to the SDK. */
    public static final class ZMQMsg extends ZmqMessage {
        private ZMQMsg() {
        }

        /**
         * As with SyncAPIResults, only bytes from this stub's toByteArray parse, and protobuf wire
         * format gives InvalidProtocolBufferException.
         */
        public static ZMQMsg parseFrom(final byte[] pBytes) throws InvalidProtocolBufferException {
            return parse(pBytes, ZMQMsg.class);
        }

        public boolean hasUiCustom() {
            return field("uiCustom") != null;
        }

        public UICustomMessage getUiCustom() {
            return (UICustomMessage) field("uiCustom");
        }

        public boolean hasUiMessage() {
            return field("uiMessage") != null;
        }

        public UIMessage getUiMessage() {
            return (UIMessage) field("uiMessage");
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<ZMQMsg, Builder> {
            private Builder() {
                super(ZMQMsg::new);
            }

            /**
             * Kept as a builder and built only with the ZMQMsg, so later edits to it are carried
             * in; protobuf builds it when this setter is called.
             */
            public Builder setUiCustom(final UICustomMessage.Builder pValue) { return set("uiCustom", pValue); }
            public Builder setUiMessage(final UIMessage pValue) { return set("uiMessage", pValue); }
        }
    }

    /** A text for the capture screen. */
    public static final class UICustomMessage extends ZmqMessage {
        private UICustomMessage() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<UICustomMessage, Builder> {
            private Builder() {
                super(UICustomMessage::new);
            }

            public Builder setText(final String pValue) { return set("text", pValue); }
        }
    }

    /** An order for the capture screen. */
    public static final class UIMessage extends ZmqMessage {
        private UIMessage() {
        }

        public enum Kind { CLEAR }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<UIMessage, Builder> {
            private Builder() {
                super(UIMessage::new);
            }

            public Builder setKind(final Kind pValue) { return set("kind", pValue); }
        }
    }

    /** A user action on the capture screen. */
    public static final class UIEvent extends ZmqMessage {
        private UIEvent() {
        }

        public enum Kind { MANUAL_BUTTON_ACTIVATED }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<UIEvent, Builder> {
            private Builder() {
                super(UIEvent::new);
            }

            public Builder setKind(final Kind pValue) { return set("kind", pValue); }
        }
    }

    /** The user's verdict on a crop, with the corrected corners. */
    public static final class AdjustCropResponse extends ZmqMessage {
        private AdjustCropResponse() {
        }

        public enum Verdict { ACCEPTED, REJECTED }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<AdjustCropResponse, Builder> {
            private Builder() {
                super(AdjustCropResponse::new);
            }

            /**
             * Null while unset in this stub, as is getCropMask, where protobuf's getters never
             * return null.
             */
            public Verdict getVerdict() { return (Verdict) get("verdict"); }
            public Builder setVerdict(final Verdict pValue) { return set("verdict", pValue); }
            public ZmqProtobufResponse.Mask getCropMask() { return (ZmqProtobufResponse.Mask) get("cropMask"); }
            public Builder setCropMask(final ZmqProtobufResponse.Mask pValue) { return set("cropMask", pValue); }
        }
    }

    /** The user's verdict on the results. */
    public static final class ConfirmResponse extends ZmqMessage {
        private ConfirmResponse() {
        }

        public enum Verdict { ACCEPTED, REJECTED }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<ConfirmResponse, Builder> {
            private Builder() {
                super(ConfirmResponse::new);
            }

            /**
             * Null while unset in this stub; protobuf gives the enum's default value.
             */
            public Verdict getVerdict() { return (Verdict) get("verdict"); }
            public Builder setVerdict(final Verdict pValue) { return set("verdict", pValue); }
        }
    }

    /** The answer to a dialog. */
    public static final class ShowDialogResponse extends ZmqMessage {
        private ShowDialogResponse() {
        }

        public enum Status { OK, KO }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<ShowDialogResponse, Builder> {
            private Builder() {
                super(ShowDialogResponse::new);
            }

            /**
             * Null while unset in this stub, as is getError, where protobuf's getters never return
             * null.
             */
            public Status getStatus() { return (Status) get("status"); }
            public Builder setStatus(final Status pValue) { return set("status", pValue); }
            public String getError() { return (String) get("error"); }
            public Builder setError(final String pValue) { return set("error", pValue); }
            public long getTs() { return get("ts") == null ? 0L : (Long) get("ts"); }
            public Builder setTs(final long pValue) { return set("ts", pValue); }
        }
    }

    /** A press of a custom button. */
    public static final class CustomButtonResponse extends ZmqMessage {
        private CustomButtonResponse() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<CustomButtonResponse, Builder> {
            private Builder() {
                super(CustomButtonResponse::new);
            }

            public int getId() { return get("id") == null ? 0 : (Integer) get("id"); }
            public Builder setId(final int pValue) { return set("id", pValue); }
            public long getTs() { return get("ts") == null ? 0L : (Long) get("ts"); }
            public Builder setTs(final long pValue) { return set("ts", pValue); }
        }
    }

    /** The end of the liveness tutorial. */
    public static final class ShowLivenessTutorialResponse extends ZmqMessage {
        private ShowLivenessTutorialResponse() {
        }

        public enum Status { OK }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<ShowLivenessTutorialResponse, Builder> {
            private Builder() {
                super(ShowLivenessTutorialResponse::new);
            }

            /**
             * Null while unset in this stub; protobuf gives the enum's default value.
             */
            public Status getStatus() { return (Status) get("status"); }
            public Builder setStatus(final Status pValue) { return set("status", pValue); }
        }
    }

    /** A change of the connection to a server. */
    public static final class NetworkEvent extends ZmqMessage {
        private NetworkEvent() {
        }

        public enum Kind { CONNECTED, DISCONNECTED, ABORTED }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<NetworkEvent, Builder> {
            private Builder() {
                super(NetworkEvent::new);
            }

            public Builder setKind(final Kind pValue) { return set("kind", pValue); }
            public Builder setCode(final int pValue) { return set("code", pValue); }
            public Builder setMessage(final String pValue) { return set("message", pValue); }
        }
    }

    /** A message from a server. */
    public static final class NetworkMessage extends ZmqMessage {
        private NetworkMessage() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<NetworkMessage, Builder> {
            private Builder() {
                super(NetworkMessage::new);
            }

            public Builder setData(final ByteString pValue) { return set("data", pValue); }
        }
    }
}
