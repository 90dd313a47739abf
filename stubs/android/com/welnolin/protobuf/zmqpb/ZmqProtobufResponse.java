// Stand-in for the ID-scan SDK's ZmqProtobufResponse messages (generated from a private .proto, not
// served): the pictures and crop shapes exchanged with its native document engine, with the members
// that the SDK calls.
package com.welnolin.protobuf.zmqpb;

import com.google.protobuf.ByteString;

public final class ZmqProtobufResponse {

    private ZmqProtobufResponse() {
    }

    public static final class eImageFormat {
        public enum ImageFormat { JPEG, NV21, RGBA }
    }

    /** A picture: its bytes, format and size. */
    public static final class Image extends ZmqMessage {
        private Image() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<Image, Builder> {
            private Builder() {
                super(Image::new);
            }

            public Builder setData(final ByteString pValue) { return set("data", pValue); }
            public Builder setFormat(final eImageFormat.ImageFormat pValue) { return set("format", pValue); }
            public Builder setWidth(final int pValue) { return set("width", pValue); }
            public Builder setHeight(final int pValue) { return set("height", pValue); }
        }
    }

    /** A point of a picture. */
    public static final class Point extends ZmqMessage {
        private Point() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<Point, Builder> {
            private Builder() {
                super(Point::new);
            }

            public float getX() { return get("x") == null ? 0f : (Float) get("x"); }
            public Builder setX(final float pValue) { return set("x", pValue); }
            public float getY() { return get("y") == null ? 0f : (Float) get("y"); }
            public Builder setY(final float pValue) { return set("y", pValue); }
        }
    }

    /** The four corners of a document in a picture. */
    public static final class Mask extends ZmqMessage {
        private Mask() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ZmqMessage.Builder<Mask, Builder> {
            private Builder() {
                super(Mask::new);
            }

            /**
             * Each corner getter gives null while that corner is unset, as get() does for a
             * missing key here, unlike a generated protobuf builder, which returns the default
             * Point instead.
             */
            public Point getLeftTop() { return (Point) get("leftTop"); }
            public Builder setLeftTop(final Point pValue) { return set("leftTop", pValue); }
            public Point getLeftBottom() { return (Point) get("leftBottom"); }
            public Builder setLeftBottom(final Point pValue) { return set("leftBottom", pValue); }
            public Point getRightTop() { return (Point) get("rightTop"); }
            public Builder setRightTop(final Point pValue) { return set("rightTop", pValue); }
            public Point getRightBottom() { return (Point) get("rightBottom"); }
            public Builder setRightBottom(final Point pValue) { return set("rightBottom", pValue); }
        }
    }
}
